package com.talrarex.util.plugin;

/**
 * Thrown when the plugin's XML configuration is not valid XML or lacks required fields.
 */
public class InvalidXmlException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidXmlException(String message) {
		super(message);
	}

	public InvalidXmlException(String message, Throwable cause) {
		super(message, cause);
	}
}
