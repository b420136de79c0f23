package com.valdador.pwfl.translation;

/**
 * A translator has no text for the key in the asked language.
 */
public class NoTranslationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String key;

	public NoTranslationException(String key) {
		super("No translation for " + key);
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
