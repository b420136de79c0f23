package com.valdador.pwfl.administration.user.security.exception;

/**
 * The link that lets a new user set his own password is past its time.
 */
public class SelfAssignPasswordLinkExpiredException extends Exception {

	private static final long serialVersionUID = 1L;

	public SelfAssignPasswordLinkExpiredException(String message) {
		super(message);
	}
}
