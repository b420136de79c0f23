package com.talrarex.util.plugin;

/**
 * Thrown when the plugin's XML configuration could not be read.
 */
public class ConfigurationReadException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigurationReadException(String message) {
		super(message);
	}

	public ConfigurationReadException(String message, Throwable cause) {
		super(message, cause);
	}
}
