package com.talrarex.CUF.util.extension.DocTemplates2Pdf.exception;

/**
 * Thrown when a document template cannot be filled in because its content does not match what
 * the filling expects (markers, tables).
 */
public class InvalidTemplateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidTemplateException(String message) {
		super(message);
	}

	public InvalidTemplateException(String message, Throwable cause) {
		super(message, cause);
	}
}
