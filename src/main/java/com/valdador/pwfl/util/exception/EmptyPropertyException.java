package com.valdador.pwfl.util.exception;

/**
 * A required property of the object given to a service is empty; the message names the property.
 */
public class EmptyPropertyException extends ServiceException {

	private static final long serialVersionUID = 1L;

	private final String property;

	public EmptyPropertyException(String property) {
		super("Pole '" + property + "' nie może być puste");
		this.property = property;
	}

	public String getProperty() {
		return property;
	}
}
