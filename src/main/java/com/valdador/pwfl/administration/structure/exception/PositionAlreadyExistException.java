package com.valdador.pwfl.administration.structure.exception;

/**
 * Thrown when a position with the same symbol is already stored.
 */
public class PositionAlreadyExistException extends Exception {

	private static final long serialVersionUID = 1L;

	public PositionAlreadyExistException() {
		super();
	}

	public PositionAlreadyExistException(String message) {
		super(message);
	}
}
