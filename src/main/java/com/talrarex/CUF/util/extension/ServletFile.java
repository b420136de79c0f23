package com.talrarex.CUF.util.extension;

import java.io.InputStream;

/**
 * A file sent in a multipart request: its name (without the client's folders) and its content.
 */
public class ServletFile {

	private final String fileName;
	private final InputStream inputStream;

	public ServletFile(String fileName, InputStream inputStream) {
		this.fileName = fileName;
		this.inputStream = inputStream;
	}

	public String getFileName() {
		return fileName;
	}

	public InputStream getInputStream() {
		return inputStream;
	}
}
