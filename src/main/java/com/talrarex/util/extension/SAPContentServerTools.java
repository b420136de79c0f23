package com.talrarex.util.extension;

import com.valdador.pwfl.archive.DocumentClassIndex;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Helpers of the SAP Content Server commands: index ids by name, MIME types and extensions, and
 * the header tables that DocGet writes out (9 document headers, then 10 lines per component).
 */
public final class SAPContentServerTools {

	/** MIME type and its extensions, the main one first. */
	private static final String[][] MIME_TYPES = {
			{ "application/pdf", "pdf" },
			{ "text/plain", "txt;text;log" },
			{ "text/html", "html;htm" },
			{ "text/xml", "xml" },
			{ "application/xml", "xml" },
			{ "text/csv", "csv" },
			{ "text/rtf", "rtf" },
			{ "application/rtf", "rtf" },
			{ "image/tiff", "tif;tiff" },
			{ "image/jpeg", "jpg;jpeg;jpe" },
			{ "image/png", "png" },
			{ "image/gif", "gif" },
			{ "image/bmp", "bmp" },
			{ "application/msword", "doc;dot" },
			{ "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx" },
			{ "application/vnd.ms-excel", "xls;xlt" },
			{ "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx" },
			{ "application/vnd.ms-powerpoint", "ppt;pps" },
			{ "application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx" },
			{ "application/vnd.oasis.opendocument.text", "odt" },
			{ "application/vnd.oasis.opendocument.spreadsheet", "ods" },
			{ "application/zip", "zip" },
			{ "application/x-7z-compressed", "7z" },
			{ "message/rfc822", "eml" },
			{ "application/vnd.ms-outlook", "msg" },
			{ "application/octet-stream", "bin" } };

	/** The nine document headers of a DocGet answer, in table order. */
	private static final int DOC_HEADERS = 9;
	/** The lines of one component header, in table order. */
	private static final int COMP_HEADERS = 10;

	private SAPContentServerTools() {
	}

	/** The id of the index of that name among the indexes of a document class; null when there is none. */
	public static Long getIndexIdByName(List<DocumentClassIndex> indexes, String name) {
		if (indexes == null || name == null) {
			return null;
		}
		for (DocumentClassIndex index : indexes) {
			if (index != null && name.equals(index.getName())) {
				return index.getId();
			}
		}
		return null;
	}

	/**
	 * The extensions of a MIME type, separated by ';', the main one first ("jpg;jpeg;jpe"); the
	 * type's parameters (";charset=…") are ignored. "" for an unknown type.
	 */
	public static String getExtFromMIME(String mimeType) {
		if (mimeType == null) {
			return "";
		}
		String type = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
		for (String[] entry : MIME_TYPES) {
			if (entry[0].equals(type)) {
				return entry[1];
			}
		}
		return "";
	}

	/** The MIME type of a file extension (with or without the dot); application/octet-stream when unknown. */
	public static String getMIMETypeFromExt(String ext) {
		if (ext != null) {
			String e = ext.trim().toLowerCase(Locale.ROOT);
			if (e.startsWith(".")) {
				e = e.substring(1);
			}
			for (String[] entry : MIME_TYPES) {
				if (Arrays.asList(entry[1].split(";")).contains(e)) {
					return entry[0];
				}
			}
		}
		return "application/octet-stream";
	}

	/** The "index: value" lines of a descr component, in alphabetical order (ignoring case). */
	public static String[] sortDescrTable(String[] descrTable) {
		if (descrTable == null) {
			return new String[0];
		}
		String[] sorted = descrTable.clone();
		Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		return sorted;
	}

	/**
	 * A header table of the given size with the document headers in its first nine cells:
	 * X-dateC, X-timeC, X-dateM, X-timeM, X-contRep, X-numComps, X-docId, X-docStatus, X-pVersion.
	 */
	public static String[] putDocHeaderToTable(int size, String dateC, String timeC, String dateM, String timeM,
			String contRep, String numComps, String docId, String docStatus, String pVersion) {
		String[] table = new String[Math.max(size, DOC_HEADERS)];
		Arrays.fill(table, "");
		String[] headers = { dateC, timeC, dateM, timeM, contRep, numComps, docId, docStatus, pVersion };
		for (int i = 0; i < DOC_HEADERS; i++) {
			table[i] = nvl(headers[i]);
		}
		return table;
	}

	/**
	 * Puts one component's header into the ten cells from position on: Content-Type (with
	 * "; charset=" and "; version=" when given), Content-Length, X-compId, X-Content-Length,
	 * X-compDateC, X-compTimeC, X-compDateM, X-compTimeM, X-compStatus, X-pVersion. The table grows
	 * to size when it is shorter.
	 */
	public static String[] putCompHeaderToTable(int size, int position, String[] table, String contentType,
			String charset, String version, String contentLength, String compId, String xContentLength,
			String compDateC, String compTimeC, String compDateM, String compTimeM, String compStatus,
			String pVersion) {
		int length = Math.max(Math.max(size, position + COMP_HEADERS), table == null ? 0 : table.length);
		String[] result = new String[length];
		Arrays.fill(result, "");
		if (table != null) {
			System.arraycopy(table, 0, result, 0, table.length);
		}
		String type = nvl(contentType);
		if (charset != null && !charset.trim().isEmpty()) {
			type += "; charset=" + charset.trim();
		}
		if (version != null && !version.trim().isEmpty()) {
			type += "; version=" + version.trim();
		}
		String[] headers = { type, contentLength, compId, xContentLength, compDateC, compTimeC, compDateM, compTimeM,
				compStatus, pVersion };
		for (int i = 0; i < COMP_HEADERS; i++) {
			result[position + i] = nvl(headers[i]);
		}
		return result;
	}

	private static String nvl(String value) {
		return value == null ? "" : value;
	}
}
