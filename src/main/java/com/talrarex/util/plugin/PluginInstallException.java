package com.talrarex.util.plugin;

/**
 * Thrown when a plugin could not be installed.
 */
public class PluginInstallException extends Exception {
	private static final long serialVersionUID = 1L;

	public PluginInstallException(String message) {
		super(message);
	}

	public PluginInstallException(String message, Throwable cause) {
		super(message, cause);
	}
}
