/*
 * Signals a failed structure validation as a CUFServiceException, with or without a message.
 */
package com.valdador.cuf.plannedtask.administration.structure.exception;

import com.valdador.cuf.exception.CUFServiceException;

public class StructureValidationException extends CUFServiceException {

	private static final long serialVersionUID = 1L;

	public StructureValidationException() {
		super();
	}

	public StructureValidationException(String message) {
		super(message);
	}

}
