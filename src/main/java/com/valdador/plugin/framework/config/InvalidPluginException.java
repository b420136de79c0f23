package com.valdador.plugin.framework.config;

/**
 * A plugin's configuration (its descriptor) is missing or not valid.
 */
public class InvalidPluginException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidPluginException(String message) {
		super(message);
	}

	public InvalidPluginException(String message, Throwable cause) {
		super(message, cause);
	}
}
