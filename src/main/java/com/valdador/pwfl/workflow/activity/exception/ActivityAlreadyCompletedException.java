package com.valdador.pwfl.workflow.activity.exception;

import com.valdador.pwfl.util.exception.ServiceException;

/**
 * Thrown when the activity to open is already completed (accepted) or no longer exists.
 */
public class ActivityAlreadyCompletedException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public ActivityAlreadyCompletedException(String message) {
		super(message);
	}
}
