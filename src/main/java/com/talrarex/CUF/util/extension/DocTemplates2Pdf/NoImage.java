package com.talrarex.CUF.util.extension.DocTemplates2Pdf;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NoImage FileExtension enum.
 * 
 * When CUF cannot generate the preview image/graphic for a form, the image/graphic
 * definitely by default will be generated with "No Image" text and set of the form extension
 * (i.e. PDF, DOC...e.t.c).
 * 
 * The files are located in the modules as a resources.
 */
public enum NoImage {
	PDF("PDF", "noImagePDF.png"),
	DOC("DOC", "noImageDOC.png"),
	DOCX("DOCX", "noImageDOCX.png"),
	XLS("XLS", "noImageXLS.png"),
	PTT("PTT", "noImagePTT.png"); 

    private static final Logger log = LoggerFactory.getLogger(NoImage.class);
	private static final String DIR_RES = "DocTemplates2Pdf/images/";
	private static final String DEFAULT_FILE = "noImage.png";
	
    private String fileExtension;
    private String fileName;

    NoImage(String fileExtension, String fileName) {
        this.fileExtension = fileExtension;
        this.fileName = fileName;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public String getFileName() {
        return fileName;
    }

    public static InputStream getInputStream(String extension) {
		for (NoImage noImageFile : NoImage.values()) {
			// The match is case-insensitive, so "pdf" selects PDF. A null or unknown extension
			// falls through to the default image.
			if (noImageFile.getFileExtension().equalsIgnoreCase(extension)) {
			    log.debug("file noImage:\t" + noImageFile.fileName);
				// The path is resolved from the class loader root. getResourceAsStream returns
				// null if the file is absent, and the caller owns and must close the stream.
				return NoImage.class.getClassLoader().getResourceAsStream(DIR_RES + noImageFile.fileName);
			}
		}

        log.debug("file noImage:\t" + DEFAULT_FILE);
		return NoImage.class.getClassLoader().getResourceAsStream(DIR_RES + DEFAULT_FILE);
    }

}
