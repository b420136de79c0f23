package com.valdador.pwfl.workflow.process.internal.exception;

/**
 * Refusal to open an activity: Another user holds the activity (it is among his work items, not the user's).
 */
public class AlreadyAcceptingByAnotherUser extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AlreadyAcceptingByAnotherUser() {
	}

	public AlreadyAcceptingByAnotherUser(String message) {
		super(message);
	}
}
