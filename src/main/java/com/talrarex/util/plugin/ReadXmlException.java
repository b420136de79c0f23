package com.talrarex.util.plugin;

/**
 * Obsługuje błędy dotyczące odczytu pliku XML
 *
 */
class ReadXmlException extends Exception {
	private static final long serialVersionUID = 2526648513773880541L;
	
	/**
	 * XmlConfiguration raises this when the stream cannot be read. Malformed XML raises
	 * InvalidXmlException instead.
	 */
	public ReadXmlException(String message, Throwable cause) {
		super(message, cause);
	}
}
