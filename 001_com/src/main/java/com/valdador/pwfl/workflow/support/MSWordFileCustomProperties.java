package com.valdador.pwfl.workflow.support;

import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.SpringContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Writes the index values of an archived document into its MS Word file as custom document properties (one per
 * index, named by the index), so that fields of the document can show them. Files other than .doc and .docx, files
 * of no document, and files Word's format cannot be read from, are given back unchanged.
 */
@Slf4j
public class MSWordFileCustomProperties {

	public static InputStream addProperties(InputStream is, WfFile wfFile) throws IOException {
		String name = wfFile.getFileName() == null ? "" : wfFile.getFileName().toLowerCase();
		if (!name.endsWith(".doc") && !name.endsWith(".docx")) {
			return is;
		}
		Map<String, String> properties = indexValues(wfFile);
		byte[] content = IOUtils.toByteArray(is);
		is.close();
		if (properties.isEmpty()) {
			return new ByteArrayInputStream(content);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (name.endsWith(".docx")) {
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
		} catch (Exception e) {
			log.warn("The indexes of the file " + wfFile.getId() + " could not be written into it: " + e.getMessage());
			return new ByteArrayInputStream(content);
		}
		return new ByteArrayInputStream(out.toByteArray());
	}

	private static Map<String, String> indexValues(WfFile wfFile) {
		Map<String, String> values = new LinkedHashMap<>();
		if (wfFile.getId() == null) {
			return values;
		}
		WfDocument document;
		try {
			document = SpringContext.getBean(DocumentService.class).getDocument(wfFile.getId());
		} catch (RuntimeException e) {
			log.warn("The file " + wfFile.getId() + " belongs to no document: " + e.getMessage());
			return values;
		}
		if (document == null || document.getIndexes() == null) {
			return values;
		}
		for (IndexInfo index : document.getIndexes()) {
			if (index.getName() != null) {
				values.put(index.getName(), index.getValue() == null ? "" : index.getValue().toString());
			}
		}
		return values;
	}
}
