package com.valdador.pwfl.administration.user.exception;

/**
 * Thrown when a user with the same login is already stored. {@link #isActive()} tells whether the
 * stored user is active or deactivated (a deactivated one can be activated again instead).
 */
public class UserAlreadyExistException extends Exception {

	private static final long serialVersionUID = 1L;

	private String userName;

	private boolean active = true;

	public UserAlreadyExistException() {
		super();
	}

	public UserAlreadyExistException(String message) {
		super(message);
	}

	public UserAlreadyExistException(String message, String userName, boolean active) {
		super(message);
		this.userName = userName;
		this.active = active;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isActive() {
		return active;
	}
}
