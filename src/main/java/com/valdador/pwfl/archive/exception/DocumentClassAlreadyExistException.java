package com.valdador.pwfl.archive.exception;

/**
 * Thrown when a document class of that name exists already.
 */
public class DocumentClassAlreadyExistException extends Exception {

	private static final long serialVersionUID = 1L;

	public DocumentClassAlreadyExistException(String message) {
		super(message);
	}
}
