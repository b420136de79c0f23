package com.valdador.pwfl.administration.configuration.exception;

/**
 * A system parameter with this key exists already.
 */
public class SystemParameterAlreadyExists extends Exception {

	private static final long serialVersionUID = 1L;

	public SystemParameterAlreadyExists(String key) {
		super("System parameter " + key + " exists already");
	}
}
