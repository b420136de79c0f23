/*
 * Builds a Word run holding a preview picture of an archived file, sized to fit a table column.
 * addImageToR limits the width to the column width minus 200 and hands the column's fixed size, if
 * any, to addDocPrev. addDocPrev looks the file up through the file service and loads it as an
 * image part, first rendering a PDF to a temporary PNG. When loading fails it uses a placeholder
 * from NoImage. It then shrinks the picture while keeping its aspect ratio and wraps it in an
 * inline drawing inside a new run.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic;

import com.google.common.io.ByteStreams;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.config.Environment;
import com.valdador.pwfl.util.ServiceFactory;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.docx4j.UnitsOfMeasurement;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphicUtils {
	
	private final static Logger log = LoggerFactory.getLogger(GraphicUtils.class);

	/**
	 * Widths here end up compared with twip values in addDocPrev, so colWitdh and the column sizes
	 * share that unit.
	 */
	public static R addImageToR(WordprocessingMLPackage template, int colWitdh, ColumnGraphicProperties gPropertie, Long fileID  ) 
			throws IOException, Exception {
		
		Integer widthImage = gPropertie.getWidth();
		Integer heigthImage = gPropertie.getHeight();
		// Leaves a margin of 200: a 3000-wide column gives maxW 2800, so a fixed width of 4000 is
		// cut to 2800 while the height limit stays.
		int maxW = colWitdh - 200;
		R r = null;
	
		// Both sizes are non-negative only after setWidth and setHeight have run, since they start
		// at -1; otherwise only the width limit is passed and height is null.
		if(widthImage >= 0 && heigthImage >= 0) {
			if(widthImage > maxW) {
				widthImage = maxW;
			}
			r = addDocPrev(fileID, widthImage, heigthImage, template);
		}else {
			 r = addDocPrev(fileID, maxW, null, template);
		}
		
		
		return r;
	}
	
	
	private static R addDocPrev(Long fileID , Integer width, Integer height, 
			WordprocessingMLPackage template) throws IOException, Exception{
		
		FileService fileService =  ServiceFactory.getFileService();
			
		WfFile wfFile = fileService.getFile(fileID, new String[0]);

		String extension = "";
		String fileName = "fileID: " + fileID;
		String descriptionFile = "No file in archvie with file id	+" + fileID;

			// When the archive has no such file, wfFile stays null and getFullPath below throws,
			// so control reaches the catch and the default placeholder is used, since extension is
			// still empty.
			if (wfFile == null) {
				log.debug("No file in archive with fileID:	" + fileID);
			} else {
				descriptionFile = wfFile.getDescription();
				fileName = wfFile.getFileName();
				extension = FilenameUtils.getExtension(wfFile.getFileName());
			}
		
			BinaryPartAbstractImage imagePart = null;
			try {
				File image = new File(wfFile.getFullPath());
				if (extension.equalsIgnoreCase("PDF")) {
					image = convertPDF2Image(image);
				}
				
				byte[] fileContent = Files.readAllBytes(image.toPath());
				imagePart = BinaryPartAbstractImage.createImagePart(template, fileContent);
				// Only the temporary PNG from convertPDF2Image is removed, once its bytes are in
				// the part; the archived file is left alone.
				if (extension.equalsIgnoreCase("PDF")) {
					image.delete();
				}
			} catch (Exception e) {
				log.debug("No image preview form :	" + fileName ,e);
				byte[] fileContent;
				// Any failure, including bytes that are not a readable image, selects a
				// placeholder picture by the file's extension.
				try (InputStream imageStream = NoImage.getInputStream(extension)) {
					fileContent = com.google.common.io.ByteStreams.toByteArray(imageStream);
				}
				imagePart = BinaryPartAbstractImage.createImagePart(template, fileContent);

			}
		
			Inline inline = null;
			int imageWitdh = imagePart.getImageInfo().getSize().getWidthPx();
			
			int imageTwipWidth = UnitsOfMeasurement.pxToTwip(imageWitdh);
			
			// The picture is never scaled above its natural width in twips.
			if( width > imageTwipWidth )
			{
				width = imageTwipWidth;
			}
			
			if(height!= null && height>=0) {
				int imageHeigth= imagePart.getImageInfo().getSize().getHeightPx();
				int imageTwipHeigth = UnitsOfMeasurement.pxToTwip(imageHeigth);
				
				// Scales to the width first, then shrinks both sides if the height limit is
				// exceeded: with ratio 0.5, width 2000 and limit 600, height 1000 exceeds 600, so
				// height becomes 600 and width 1200.
				double ratio = (double)imageTwipHeigth / (double)imageTwipWidth;
				
				double tempTwipH = ratio * width;
				double tempTwipW = width;
				
				if (tempTwipH > height) {
					tempTwipH = height;
					tempTwipW = tempTwipH/ratio;
				}
				// This createImageInline overload takes both extents in EMU, so the twip values
				// are converted.
				long w = UnitsOfMeasurement.twipToEMU(tempTwipW);
				long h = UnitsOfMeasurement.twipToEMU(tempTwipH);
				inline = imagePart.createImageInline(fileName, descriptionFile, 1, 2, w, h, false);
				
				
			} else {
				// This overload takes a maximum width in twips and derives the height from the
				// aspect ratio; the 20 fallback applies only to a negative width.
				inline = imagePart.createImageInline(fileName, descriptionFile, 1, 2, 
						width != null && width>=0  ? width : 20l, false);
			}

		ObjectFactory factory = Context.getWmlObjectFactory();
		R r = factory.createR();
		Drawing drawing = factory.createDrawing();
		r.getContent().add(drawing);
		drawing.getAnchorOrInline().add(inline);
		return r;
	}
	
	/**
	 * Renders the PDF page at its bounding-box size, one pixel per unit, into a PNG in the temp
	 * directory named after the PDF plus the current time in milliseconds; the caller deletes it.
	 */
	private static File convertPDF2Image(File pdf) throws IOException{
		   
		    ByteBuffer buf;
		    // The file is mapped read-only, and the mapping stays usable after the try block
		    // closes the RandomAccessFile.
		    try (RandomAccessFile raf = new RandomAccessFile(pdf, "r")) {
		        FileChannel channel = raf.getChannel();
		        buf = channel.map(FileChannel.MapMode.READ_ONLY, 0,
		            channel.size());
		    }
		    PDFFile pdffile = new PDFFile(buf);
		    
		    // draw the first page to an image
		    PDFPage page = pdffile.getPage(0);

		    // get the width and height for the doc at the default zoom
		    int width = (int) page.getBBox().getWidth();
		    int height = (int) page.getBBox().getHeight();

		    //generate the image
		    Rectangle rect = new Rectangle(0, 0, width,
		        height);
		    int rotation = page.getRotation();

		    Rectangle clipRect = rect;
		    if (rotation == 90 || rotation == 270)
		        clipRect = new Rectangle(0, 0, rect.height, rect.width);

		    BufferedImage img = (BufferedImage)page.getImage(rect.width, rect.height, //width & height
		        clipRect, // clip rect
		        null, // null for the ImageObserver
		        true, // fill background with white
		        true  // block until drawing is done
		        );
		    		    
		    String tmpDir = Environment.get("java.io.tmpdir");
		    File imagePdfFile = new File(tmpDir, pdf.getName() + "_" + new Date().getTime() + ".png");
		    ImageIO.write(img, "png", imagePdfFile);
		    return imagePdfFile;
	}
	
}
