package com.valdador.pwfl.search;

/** A finder was given a {@link FilterOperator} that it cannot turn into a condition. */
public class FilterOperatorNotSupported extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FilterOperatorNotSupported(String operator) {
		super("Filter operator not supported: " + operator);
	}
}
