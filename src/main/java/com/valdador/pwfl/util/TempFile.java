package com.valdador.pwfl.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * An empty file in the system temp directory for code that needs a path; close (or delete) removes
 * it, so it can be used in try-with-resources.
 */
public class TempFile implements AutoCloseable {

	private final File file;

	public TempFile() {
		try {
			file = File.createTempFile("pwfl", ".tmp");
			file.deleteOnExit();
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot create a temporary file", e);
		}
	}

	public File getFile() {
		return file;
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	public boolean delete() {
		return !file.exists() || file.delete();
	}

	@Override
	public void close() {
		delete();
	}
}
