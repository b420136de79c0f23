package com.valdador.pwfl.archive.exception;

import com.valdador.pwfl.archive.DocumentClassIndex;

import lombok.Getter;

/**
 * Thrown when a value given for a document index does not fit the index's type: the value and the index are
 * kept for the caller.
 */
@Getter
public class InvalidIndexValueException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Object value;

	private final DocumentClassIndex index;

	public InvalidIndexValueException(String message, Object value, DocumentClassIndex index) {
		super(message);
		this.value = value;
		this.index = index;
	}
}
