package com.valdador.pwfl.administration.structure.exception;

/**
 * Thrown when an organizational unit with the same symbol is already stored.
 */
public class OrganizationalUnitAlreadyExistException extends Exception {

	private static final long serialVersionUID = 1L;

	public OrganizationalUnitAlreadyExistException() {
		super();
	}

	public OrganizationalUnitAlreadyExistException(String message) {
		super(message);
	}
}
