package com.valdador.pwfl.workflow.process.internal.exception;

/**
 * Refusal to open an activity: The activity is done already, or the user has no assignment of it (someone else took it).
 */
public class AlreadyAccepted extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AlreadyAccepted() {
	}

	public AlreadyAccepted(String message) {
		super(message);
	}
}
