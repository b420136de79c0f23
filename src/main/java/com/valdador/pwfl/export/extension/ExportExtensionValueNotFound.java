package com.valdador.pwfl.export.extension;

/**
 * A file suffix that no export format has.
 */
public class ExportExtensionValueNotFound extends Exception {

	private static final long serialVersionUID = 1L;

	public ExportExtensionValueNotFound(String extension) {
		super("Unsupported export file type: " + extension);
	}
}
