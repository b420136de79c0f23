package com.valdador.pwfl.workflow.process.internal.exception;

/**
 * Refusal to open an activity: The activity is suspended: nobody opens it until it is resumed.
 */
public class ActivitySuspended extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ActivitySuspended() {
	}

	public ActivitySuspended(String message) {
		super(message);
	}
}
