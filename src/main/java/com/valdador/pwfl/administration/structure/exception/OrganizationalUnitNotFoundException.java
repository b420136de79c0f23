package com.valdador.pwfl.administration.structure.exception;

/**
 * Thrown when the organizational unit looked for is not stored.
 */
public class OrganizationalUnitNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public OrganizationalUnitNotFoundException() {
		super();
	}

	public OrganizationalUnitNotFoundException(String message) {
		super(message);
	}
}
