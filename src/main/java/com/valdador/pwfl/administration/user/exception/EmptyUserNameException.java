package com.valdador.pwfl.administration.user.exception;

import com.valdador.pwfl.administration.user.User;

import org.springframework.beans.InvalidPropertyException;

/**
 * Thrown when a user cannot be saved because the user name is empty (property "userName" of the user).
 */
public class EmptyUserNameException extends InvalidPropertyException {

	private static final long serialVersionUID = 1L;

	public EmptyUserNameException(String message) {
		super(User.class, "userName", message);
	}
}
