package com.valdador.pwfl.workflow.archiver;

/**
 * Hands out the archivers that files are compressed with.
 */
public final class ArchiverFactory {

	public enum ZIP_TYPE {
		/** A plain zip archive of one file. */
		SIMPLE_ZIP
	}

	private ArchiverFactory() {
	}

	public static ZipArchiver getZipArchiver(ZIP_TYPE type, ZipArchiver.LEVEL level) {
		switch (type) {
		case SIMPLE_ZIP:
			return new ZipArchiver(level);
		default:
			throw new IllegalArgumentException("Unknown zip type " + type);
		}
	}
}
