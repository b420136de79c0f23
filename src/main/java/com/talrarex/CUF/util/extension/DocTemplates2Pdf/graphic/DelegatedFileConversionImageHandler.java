/*
 * Extends the docx4j FO image handler so that each image it stores is remembered by file name,
 * letting cleanUp delete those files from imageDirPath after conversion.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic;

import java.io.File;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.docx4j.convert.out.fo.FOConversionImageHandler;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelegatedFileConversionImageHandler extends FOConversionImageHandler{

	private final static Logger log = LoggerFactory.getLogger(DelegatedFileConversionImageHandler.class);
	

	/**
	 * File names passed to storeImage, in store order; the list is not emptied by cleanUp.
	 */
	private List<String> fileIds;

	public DelegatedFileConversionImageHandler() {
		super();
		this.fileIds = new LinkedList<>();
	}

	@Override
	protected String storeImage(BinaryPart part, byte[] bytes, File dirFile, String fileName) throws Docx4JException {
		this.fileIds.add(fileName);
		return super.storeImage(part, bytes, dirFile, fileName);
	}
	
	public void cleanUp() {
		this.fileIds.forEach(path-> {
			// Names are resolved against the inherited imageDirPath; deleteQuietly ignores files
			// that are already gone or cannot be deleted.
			File file = Paths.get(this.imageDirPath, path).toFile();
			FileUtils.deleteQuietly(file);
		});
	}
}
