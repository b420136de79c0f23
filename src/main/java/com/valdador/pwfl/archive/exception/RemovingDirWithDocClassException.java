package com.valdador.pwfl.archive.exception;

/**
 * Thrown when a directory that document classes still use cannot be removed.
 */
public class RemovingDirWithDocClassException extends Exception {

	private static final long serialVersionUID = 1L;

	public RemovingDirWithDocClassException(String message) {
		super(message);
	}
}
