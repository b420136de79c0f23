package com.valdador.pwfl.administration.user.exception;

import com.valdador.pwfl.administration.user.User;

import org.springframework.beans.InvalidPropertyException;

/**
 * Thrown when a user cannot be saved because a user name or first or last name holds characters or a length it may not (property "userName" of the user).
 */
public class InvalidUserNameException extends InvalidPropertyException {

	private static final long serialVersionUID = 1L;

	public InvalidUserNameException(String message) {
		super(User.class, "userName", message);
	}
}
