package com.valdador.pwfl.administration.structure.exception;

/**
 * Thrown when the position looked for (e.g. a higher position) is not stored.
 */
public class PositionNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public PositionNotFoundException() {
		super();
	}

	public PositionNotFoundException(String message) {
		super(message);
	}
}
