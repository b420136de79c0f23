package com.valdador.pwfl.search;

/** A paged search asked without its start or its page size. */
public class PaginationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PaginationException(String message) {
		super(message);
	}
}
