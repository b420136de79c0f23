/*
 * Checked exception that UserService.createGroup declares; because it extends Exception, every
 * caller must catch or declare it.
 */
package com.valdador.pwfl.administration.user.exception;

public class GroupAlreadyExistException extends Exception {

	private static final long serialVersionUID = 1L;

	public GroupAlreadyExistException() {
		super();
	}

	public GroupAlreadyExistException(String message) {
		super(message);
	}

	public GroupAlreadyExistException(String message, Throwable cause) {
		super(message, cause);
	}
}
