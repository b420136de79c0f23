package com.valdador.pwfl.administration.user.exception;

import com.valdador.pwfl.administration.user.User;

import org.springframework.beans.InvalidPropertyException;

/**
 * Thrown when a user cannot be saved because the e-mail address is not valid (property "email" of the user).
 */
public class InvalidEmailException extends InvalidPropertyException {

	private static final long serialVersionUID = 1L;

	public InvalidEmailException(String message) {
		super(User.class, "email", message);
	}
}
