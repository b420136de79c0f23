package com.valdador.pwfl.workflow.process.internal.exception;

/**
 * Refusal to open an activity: The process stayed locked by another operation longer than the wait allows.
 */
public class ProcessLockTimeoutException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ProcessLockTimeoutException() {
	}

	public ProcessLockTimeoutException(String message) {
		super(message);
	}
}
