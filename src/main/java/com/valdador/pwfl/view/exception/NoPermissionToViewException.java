package com.valdador.pwfl.view.exception;

/** The user may not open the view. */
public class NoPermissionToViewException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoPermissionToViewException(String message) {
		super(message);
	}
}
