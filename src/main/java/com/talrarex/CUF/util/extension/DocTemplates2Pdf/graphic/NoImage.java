/*
 * Maps file extensions to placeholder PNG resources shown when no preview can be built, with a
 * generic picture for any other extension.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum NoImage {

	PDF("PDF", "noImagePDF.png"), DOC("DOC","noImageDOC.png"), DOCX("DOCX" , "noImageDOCX.png"), 
	XLS("XLS", "noImageXLS.png"), PTT("PTT", "noImagePTT.png");
	
	private final static Logger log = LoggerFactory.getLogger(NoImage.class);
	private final static String DIR_RES = "DocTemplates2Pdf/images/";
	private final static String DEFAULT_FILE = "noImage.png";
	
	private String fileExtension;
	private String fileName;
	
	private NoImage(String fileExtension, String fileName) {
		this.fileExtension = fileExtension;
		this.fileName = fileName;
	}
	
	public String getFileExtension() {
		return fileExtension;
	}

	public String getFileName() {
		return fileName;
	}

	
	/**
	 * Matches case-insensitively, so "pdf" finds the PDF picture, while an empty, unknown or null
	 * extension gets the default. The stream is null if the resource is absent, and the caller
	 * closes it.
	 */
	public static InputStream getInputStream(String extension) {
		
		for (NoImage noImageFile : NoImage.values()) {
			if (noImageFile.getFileExtension().equalsIgnoreCase(extension)) {
				log.debug("file noImage:	" + noImageFile.fileName);
				return NoImage.class.getClassLoader().getResourceAsStream(DIR_RES + noImageFile.fileName);
			}
		}
		log.debug("file noImage:	" + DEFAULT_FILE);
		return NoImage.class.getClassLoader().getResourceAsStream(DIR_RES + DEFAULT_FILE);
	}
}
