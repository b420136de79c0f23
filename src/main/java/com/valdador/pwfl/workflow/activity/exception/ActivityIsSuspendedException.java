package com.valdador.pwfl.workflow.activity.exception;

import com.valdador.pwfl.util.exception.ServiceException;

/**
 * Thrown when the activity to open is suspended.
 */
public class ActivityIsSuspendedException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public ActivityIsSuspendedException(String message) {
		super(message);
	}
}
