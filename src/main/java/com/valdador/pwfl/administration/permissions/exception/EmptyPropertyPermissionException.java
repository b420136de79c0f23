package com.valdador.pwfl.administration.permissions.exception;

/**
 * Thrown when a permission is saved without a property it needs (empty right level or holder).
 */
public class EmptyPropertyPermissionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EmptyPropertyPermissionException(String message) {
		super(message);
	}
}
