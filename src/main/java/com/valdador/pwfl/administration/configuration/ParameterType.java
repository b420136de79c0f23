package com.valdador.pwfl.administration.configuration;

/**
 * Type of a system parameter's value: how the text stored for it is read. INTEGER gives a Long,
 * DOUBLE a Double, BOOLEAN a Boolean; STRING, PASSWORD and COMBOBOX (one of the parameter's combo
 * values) give the text itself.
 */
public enum ParameterType {
	STRING, INTEGER, DOUBLE, BOOLEAN, PASSWORD, COMBOBOX;

	/** The typed value of the stored text; null for null. A text that does not fit the type throws. */
	public Object toValue(String text) {
		if (text == null) {
			return null;
		}
		switch (this) {
		case INTEGER:
			return Long.valueOf(text.trim());
		case DOUBLE:
			return Double.valueOf(text.trim().replace(',', '.'));
		case BOOLEAN:
			return Boolean.valueOf(text.trim());
		default:
			return text;
		}
	}
}
