package com.valdador.pwfl.workflow.process.internal.exception;

/**
 * Refusal to open an activity: Another user accepted the activity at the same moment (he holds its lock).
 */
public class AlreadyAcceptedOrAcceptingByAnotherUser extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AlreadyAcceptedOrAcceptingByAnotherUser() {
	}

	public AlreadyAcceptedOrAcceptingByAnotherUser(String message) {
		super(message);
	}
}
