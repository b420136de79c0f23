package com.valdador.pwfl.support;

/**
 * A required property is empty; the message key and parameters name it for the user.
 */
public class ParametrizedEmptyPropertyException extends ParametrizedRuntimeException {

	private static final long serialVersionUID = 1L;

	public ParametrizedEmptyPropertyException(String messageKey, Object... parameters) {
		super(messageKey, parameters);
	}
}
