package com.valdador.pwfl.administration.configuration.exception;

/**
 * The stored (encrypted) value of a system parameter can't be decrypted.
 */
public class DecryptingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DecryptingException(String message, Throwable cause) {
		super(message, cause);
	}
}
