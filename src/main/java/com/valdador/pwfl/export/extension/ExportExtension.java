package com.valdador.pwfl.export.extension;

/**
 * The file formats a list is exported to, each with its file suffix.
 */
public enum ExportExtension {
	XLSX("xlsx"),
	CSV("csv"),
	PDF("pdf");

	private final String extension;

	ExportExtension(String extension) {
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}

	/**
	 * The format of that suffix, in any letter case.
	 *
	 * @throws ExportExtensionValueNotFound when no format has it
	 */
	public static ExportExtension getExportExtension(String extension) throws ExportExtensionValueNotFound {
		for (ExportExtension value : values()) {
			if (value.extension.equalsIgnoreCase(extension)) {
				return value;
			}
		}
		throw new ExportExtensionValueNotFound(extension);
	}
}
