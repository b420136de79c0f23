package com.valdador.pwfl.archive.exception;

/**
 * Thrown when a file is larger than its document class allows.
 */
public class FileSizeLimitExceededException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FileSizeLimitExceededException(String message) {
		super(message);
	}
}
