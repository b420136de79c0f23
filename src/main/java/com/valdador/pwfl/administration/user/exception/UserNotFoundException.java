package com.valdador.pwfl.administration.user.exception;

/**
 * No user of the given name or id. Unchecked: callers that create users catch it around calls that
 * declare only their group exceptions.
 */
public class UserNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UserNotFoundException() {
		super();
	}

	public UserNotFoundException(String message) {
		super(message);
	}

	public UserNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
