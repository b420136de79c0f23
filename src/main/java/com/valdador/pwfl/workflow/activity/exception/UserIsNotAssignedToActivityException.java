package com.valdador.pwfl.workflow.activity.exception;

import com.valdador.pwfl.util.exception.ServiceException;

/**
 * Thrown when the user is not assigned to the activity they want to open.
 */
public class UserIsNotAssignedToActivityException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public UserIsNotAssignedToActivityException(String message) {
		super(message);
	}
}
