/*
 * Rewrites a PDF file in place after removing a run of blank pages from its end. It loads the
 * document and examines pages from last to first. A page is removed when it has no non-whitespace
 * text and its content stream names none of the known XObjects. The first page that fails either
 * test stops the scan. The result is saved over the same path; load, parse and save errors are
 * only logged at debug level, and the document is closed in every case.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.pdf;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObject;
import org.apache.pdfbox.util.PDFTextStripper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfUtils {

	private static final Logger log = LoggerFactory.getLogger(PdfUtils.class);

	public static void removeBlankPages(String sFilePathPdf){
		File input = new File(sFilePathPdf);
		PDFTextStripper reader;
		PDDocument doc = null;
		try {
			doc = PDDocument.load(input);
			@SuppressWarnings("unchecked")
			List<PDPage> list = doc.getDocumentCatalog().getAllPages();
			// XObject names are read from the first page's resources only, and that one map is
			// checked against every page's content tokens.
			PDResources pdResources = list.get(0).findResources();
			Map<String, PDXObject> pageImages = pdResources.getXObjects();
			// walk backwards, dropping trailing pages without text or images
			for (int i = list.size(); i > 0; i--) {
				// PDFTextStripper page numbers are 1-based, so i runs from size down to 1 while
				// the matching page object is list.get(i - 1).
				reader = new PDFTextStripper();
				reader.setStartPage(i);
				reader.setEndPage(i);
				PDStream contents = list.get(i - 1).getContents();
				// A page with no content stream keeps this empty token list, so no image name can
				// match on it.
				List<Object> tokens = Collections.emptyList();
				if (contents != null) {
					PDFStreamParser parser = new PDFStreamParser(
							contents.getStream());
					parser.parse();
					tokens = parser.getTokens();
				}
				Boolean isImageOnPage = false;
				if (pageImages != null) {
				   for (String sImageMarker : pageImages.keySet()) {
						COSName cosNameKey = COSName.getPDFName(sImageMarker);
						// An image counts as present when its resource name appears among the
						// parsed operands of this page's content.
						if (tokens.contains(cosNameKey)) {
							isImageOnPage = true;
							break;
						}
					}		
				}
				// Removing every whitespace character means a page holding only spaces or line
				// breaks counts as having no text.
				String pageText = reader.getText(doc)
						.replaceAll("\\s+", "");
				if (pageText.length() == 0 && isImageOnPage == false) {
					doc.removePage(list.get(i - 1));
				} else {
					// Blank pages that sit before a page with content are kept; only the trailing
					// run is removed.
					break;
				}
			}
			// Reached only when no exception was thrown, so on a failure the file on disk is left
			// as it was.
			doc.save(sFilePathPdf);
			log.debug("Deleting blank pages completed");
		} catch (IOException e) {
			log.debug("ERROR - problem while deleting blank pages from a PDF file");
		} catch (COSVisitorException e) {
			log.debug("ERROR - problem while deleting blank pages from a PDF file");
		} finally {
			if (doc != null) {
				try {
					doc.close();
				} catch (IOException e) {
					log.debug("ERROR - problem while closing a PDF file");
				}
			}
		}
		
	}

}
