package com.valdador.cuf.sql.query.exception;

/**
 * Thrown when a paged SQL query is asked for its total but has no count query.
 */
public class NoCountQueryDefined extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NoCountQueryDefined() {
		super("No count query is defined for the query");
	}
}
