package com.valdador.pwfl.web.security.exception;

/**
 * Thrown at login when the user's account is blocked (e.g. after too many failed attempts).
 */
public class BlockedUserException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BlockedUserException(String message) {
		super(message);
	}
}
