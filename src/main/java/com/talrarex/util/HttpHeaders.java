package com.talrarex.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Values of HTTP headers that the file downloads send.
 */
public class HttpHeaders {

	private HttpHeaders() {
	}

	/**
	 * The Content-Disposition value for a file of that name: "attachment" (saved by the browser)
	 * or "inline" (shown in it), with the name as plain ASCII (other characters as '_', quotes
	 * and backslashes dropped) and as UTF-8 for browsers that read RFC 5987 names, e.g.
	 * attachment; filename="___w.pdf"; filename*=UTF-8''%C5%BB%C3%B3%C5%82w.pdf for "Żółw.pdf".
	 */
	public static String getContentDisposition(String fileName, boolean attachment) {
		String name = fileName == null ? "" : fileName;
		StringBuilder ascii = new StringBuilder();
		for (char c : name.toCharArray()) {
			if (c == '"' || c == '\\') {
				continue;
			}
			ascii.append(c >= 0x20 && c < 0x7f ? c : '_');
		}
		String encoded;
		try {
			encoded = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return (attachment ? "attachment" : "inline") + "; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded;
	}
}
