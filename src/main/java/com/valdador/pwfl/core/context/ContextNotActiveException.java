package com.valdador.pwfl.core.context;

/**
 * Thrown when a thread-bound context (e.g. the user context of a request) is read on a thread where it
 * is not active.
 */
public class ContextNotActiveException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ContextNotActiveException(String message) {
		super(message);
	}
}
