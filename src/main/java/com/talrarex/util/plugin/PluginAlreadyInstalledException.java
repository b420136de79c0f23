package com.talrarex.util.plugin;

/**
 * Thrown when a plugin with the same MD5 sum or id is already installed.
 */
public class PluginAlreadyInstalledException extends Exception {
	private static final long serialVersionUID = 1L;

	public PluginAlreadyInstalledException(String message) {
		super(message);
	}

	public PluginAlreadyInstalledException(String message, Throwable cause) {
		super(message, cause);
	}
}
