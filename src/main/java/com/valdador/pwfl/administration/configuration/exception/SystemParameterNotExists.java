package com.valdador.pwfl.administration.configuration.exception;

/**
 * No system parameter has this key.
 */
public class SystemParameterNotExists extends Exception {

	private static final long serialVersionUID = 1L;

	public SystemParameterNotExists(String key) {
		super("System parameter " + key + " does not exist");
	}
}
