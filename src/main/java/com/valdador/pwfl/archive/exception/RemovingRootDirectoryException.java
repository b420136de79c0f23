package com.valdador.pwfl.archive.exception;

/**
 * Thrown when a directory that is the parent of other directories cannot be removed.
 */
public class RemovingRootDirectoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public RemovingRootDirectoryException(String message) {
		super(message);
	}
}
