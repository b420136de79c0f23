package com.valdador.pwfl.web.security.exception;

/**
 * Thrown when the logged-in user lacks the full (or required) right for an action; controllers answer it
 * with 403.
 */
public class NotFullRightsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotFullRightsException(String message) {
		super(message);
	}
}
