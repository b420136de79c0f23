/*
 * Checked exception declared by UserService's createUser, addUserToGroup(s), updateGroup and
 * deleteGroup, so their callers must catch or declare it.
 */
package com.valdador.pwfl.administration.user.exception;

public class GroupNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public GroupNotFoundException() {
		super();
	}

	public GroupNotFoundException(String message) {
		super(message);
	}

	public GroupNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
