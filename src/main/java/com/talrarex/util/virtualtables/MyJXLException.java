package com.talrarex.util.virtualtables;

/** A file imported into a virtual table has no column that the table knows. */
public class MyJXLException extends Exception {
	private static final long serialVersionUID = 1L;

	public MyJXLException(String message) {
		super(message);
	}
}
