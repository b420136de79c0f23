/*
 * Carries the duplicated column's key and header text, and puts both in the message, e.g.
 * "Duplicated column Name (name)".
 */
package com.valdador.cuf.io.office.model;

import com.valdador.cuf.exception.CUFServiceException;

/**
 * Thrown when a sheet's header row holds the same column twice.
 */
public class DuplicatedColumnException extends CUFServiceException {

	private static final long serialVersionUID = 1L;

	private final String key;

	private final String header;

	public DuplicatedColumnException(String key, String header) {
		super("Duplicated column " + header + " (" + key + ")");
		this.key = key;
		this.header = header;
	}

	public String getKey() {
		return key;
	}

	public String getHeader() {
		return header;
	}
}
