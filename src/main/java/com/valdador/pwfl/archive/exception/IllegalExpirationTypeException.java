package com.valdador.pwfl.archive.exception;

/**
 * Thrown when a document class names an expiration type the archive does not know.
 */
public class IllegalExpirationTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	public IllegalExpirationTypeException(String message) {
		super(message);
	}
}
