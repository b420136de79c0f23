package com.valdador.pwfl.support;

/**
 * A failure whose user message is a message key with parameters, translated where it is shown.
 */
public class ParametrizedRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String messageKey;
	private final Object[] parameters;

	public ParametrizedRuntimeException(String messageKey, Object... parameters) {
		super(messageKey);
		this.messageKey = messageKey;
		this.parameters = parameters;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public Object[] getParameters() {
		return parameters;
	}
}
