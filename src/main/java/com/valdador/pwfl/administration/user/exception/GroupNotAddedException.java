package com.valdador.pwfl.administration.user.exception;

import com.valdador.pwfl.administration.user.User;

import org.springframework.beans.InvalidPropertyException;

/**
 * Thrown when a user cannot be saved because the user is to belong to no group (property "groups" of the user).
 */
public class GroupNotAddedException extends InvalidPropertyException {

	private static final long serialVersionUID = 1L;

	public GroupNotAddedException(String message) {
		super(User.class, "groups", message);
	}
}
