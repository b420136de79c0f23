package com.valdador.pwfl.util.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encoding of text files read from the archive.
 */
public final class FileEncodingUtils {

	/** How far the XML declaration is looked for. */
	private static final int PROLOG_LENGTH = 1024;

	private static final Pattern ENCODING = Pattern.compile("^\\s*<\\?xml[^>]*?\\sencoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']");

	private FileEncodingUtils() {
	}

	/**
	 * The encoding of an XML document: its byte order mark, else the encoding of its XML declaration,
	 * else UTF-8 (also for an unknown name). The stream is reset to where it was.
	 */
	public static Charset detectXmlEncoding(BufferedInputStream in) throws IOException {
		in.mark(PROLOG_LENGTH);
		byte[] head = new byte[PROLOG_LENGTH];
		int length = 0;
		try {
			int n;
			while (length < head.length && (n = in.read(head, length, head.length - length)) > 0) {
				length += n;
			}
		} finally {
			in.reset();
		}
		if (length >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
			return StandardCharsets.UTF_8;
		}
		if (length >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
			return StandardCharsets.UTF_16BE;
		}
		if (length >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
			return StandardCharsets.UTF_16LE;
		}
		Matcher m = ENCODING.matcher(new String(head, 0, length, StandardCharsets.ISO_8859_1));
		if (m.find()) {
			try {
				return Charset.forName(m.group(1));
			} catch (IllegalArgumentException e) {
				return StandardCharsets.UTF_8;
			}
		}
		return StandardCharsets.UTF_8;
	}
}
