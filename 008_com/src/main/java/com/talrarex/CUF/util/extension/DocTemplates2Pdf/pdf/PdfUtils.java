/*
 * Strips blank pages from the end of a PDF in place: the file is copied to a temporary file,
 * loaded with PDFBox from that copy, trimmed from the last page backwards, and saved back over the
 * original path.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.pdf;

import com.valdador.pwfl.util.TempFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.text.PDFTextStripper;

@Slf4j
public class PdfUtils {
	
	/**
	 * Any exception in copying, loading, checking or saving is caught and only logged, so the
	 * caller gets no signal that the file was left unchanged.
	 */
	public static void removeBlankPages(String sFilePathPdf) {
		try(
				TempFile tempFile = new TempFile();
				) {
			File input = tempFile.getFile();
			try(
					FileInputStream inputStream = new FileInputStream(sFilePathPdf);
					FileOutputStream outputStream = new FileOutputStream(input);
					) {
				IOUtils.copy(inputStream, outputStream);
			}
			
			// Loading from the copy leaves the original path free to be overwritten by the save
			// below.
			try(PDDocument doc = Loader.loadPDF(input)) {
				PDPageTree list = doc.getDocumentCatalog().getPages();
				// walk back from the last page, removing trailing blank pages only
				for (int i = list.getCount(); i > 0; i--) {
					PDFTextStripper reader = new PDFTextStripper();
					reader.setStartPage(i);
					reader.setEndPage(i);
					
					// PDFTextStripper numbers pages from 1 while the page tree is indexed from 0,
					// hence i - 1.
					PDPage pdPage = list.get(i - 1);
					// Any XObject in the page resources counts as an image; a page with no
					// resources counts as having none.
					boolean isImageOnPage =  Optional.ofNullable(pdPage.getResources())
					.map(PDResources::getXObjectNames)
					.map((xObjectNames) -> xObjectNames.iterator().hasNext())
					.orElse(false);
					
					String pageText = reader.getText(doc).replaceAll("\\s+","");
					if (pageText.length() == 0 && !isImageOnPage) {
						doc.removePage(list.get(i - 1));
					} else {
						break;
					}
				}
				doc.save(sFilePathPdf);
				log.info("Deleting blank pages completed");
	       } 
		} catch (Exception e){
			log.info("ERROR - problem while deleting blank pages from a PDF file");
		}
	}
}
