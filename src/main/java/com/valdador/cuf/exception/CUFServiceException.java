package com.valdador.cuf.exception;

/**
 * Unchecked failure of a CUF service (office import/export, structure import, data choosers).
 */
public class CUFServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CUFServiceException() {
		super();
	}

	public CUFServiceException(String message) {
		super(message);
	}

	public CUFServiceException(Throwable cause) {
		super(cause);
	}

	public CUFServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
