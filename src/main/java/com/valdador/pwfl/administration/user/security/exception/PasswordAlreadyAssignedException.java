package com.valdador.pwfl.administration.user.security.exception;

/**
 * The user has set his password already: the link that lets him set it is used up.
 */
public class PasswordAlreadyAssignedException extends Exception {

	private static final long serialVersionUID = 1L;

	public PasswordAlreadyAssignedException(String message) {
		super(message);
	}
}
