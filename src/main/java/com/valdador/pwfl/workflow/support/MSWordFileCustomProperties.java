package com.valdador.pwfl.workflow.support;

import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.valdador.pwfl.archive.DocumentDataService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.SpringContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Writes the index values of an archive document into the custom properties of its Word file when
 * the file is handed out, so that Word shows them (File / Properties, DOCPROPERTY fields). Word
 * files are told by their name: .doc (binary Word) and .docx/.docm/.dotx/.dotm (Office Open XML).
 * Any other file, a file of no document class, a document without index values, or a file that
 * can't be read as Word goes out unchanged.
 */
public final class MSWordFileCustomProperties {

	private static final Logger log = Logger.getLogger(MSWordFileCustomProperties.class);

	private MSWordFileCustomProperties() {
	}

	/** The file's content with the document's index values as custom properties (name: value). */
	public static InputStream addProperties(InputStream inputStream, WfFile file) throws IOException {
		String ext = FilenameUtils.getExtension(file.getFileName() == null ? "" : file.getFileName()).toLowerCase();
		boolean binary = ext.equals("doc") || ext.equals("dot");
		boolean ooxml = ext.equals("docx") || ext.equals("docm") || ext.equals("dotx") || ext.equals("dotm");
		if (!binary && !ooxml) {
			return inputStream;
		}
		Map<String, String> properties = indexValues(file);
		if (properties.isEmpty()) {
			return inputStream;
		}
		byte[] content = IOUtils.toByteArray(inputStream);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 1024);
			if (ooxml) {
				try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(content))) {
					POIXMLProperties.CustomProperties custom = document.getProperties().getCustomProperties();
					for (Map.Entry<String, String> p : properties.entrySet()) {
						if (custom.contains(p.getKey())) {
							custom.getProperty(p.getKey()).setLpwstr(p.getValue());
						} else {
							custom.addProperty(p.getKey(), p.getValue());
						}
					}
					document.write(out);
				}
			} else {
				try (HWPFDocument document = new HWPFDocument(new ByteArrayInputStream(content))) {
					DocumentSummaryInformation summary = document.getDocumentSummaryInformation();
					CustomProperties custom = summary.getCustomProperties();
					if (custom == null) {
						custom = new CustomProperties();
					}
					for (Map.Entry<String, String> p : properties.entrySet()) {
						custom.put(p.getKey(), p.getValue());
					}
					summary.setCustomProperties(custom);
					document.write(out);
				}
			}
			return new ByteArrayInputStream(out.toByteArray());
		} catch (Exception e) {
			log.warn("The custom properties of the file " + file.getId() + " could not be set: " + e.getMessage());
			return new ByteArrayInputStream(content);
		}
	}

	/** The index values of the file's document, by index name, in the class's index order. */
	private static Map<String, String> indexValues(WfFile file) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		if (file.getDocumentClass() == null || file.getId() == null) {
			return values;
		}
		DocumentData document = SpringContext.getBean(DocumentDataService.class)
				.getDocumentDataByFileId(file.getDocumentClass().getId(), file.getId());
		if (document == null || document.getAlIndecies() == null) {
			return values;
		}
		for (IndexData index : document.getAlIndecies()) {
			if (index.getName() != null && index.getValue() != null) {
				values.put(index.getName(), index.getValue());
			}
		}
		return values;
	}
}
