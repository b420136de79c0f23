package com.valdador.pwfl.administration.permissions.exception;

/**
 * Thrown when the permissions of the administrator would be deleted; the administrator keeps them.
 */
public class DeleteAdminPermissionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DeleteAdminPermissionException(String message) {
		super(message);
	}
}
