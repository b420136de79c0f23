package com.valdador.pwfl.workflow.process.exception;

import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.process.IndexType;

/**
 * Thrown when a process index has a type the process finder cannot read.
 */
public class IndexTypeNotSupportedException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public IndexTypeNotSupportedException(IndexType type) {
		super("Index type not supported: " + type);
	}
}
