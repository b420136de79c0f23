package com.valdador.pwfl.translation;

import java.util.List;

/**
 * Asks translators in turn for a key.
 */
public final class TranslationSupport {

	private TranslationSupport() {
	}

	/** The text of the first translator that has the key; the key itself when none has it. */
	public static String getMessage(String key, List<Translator> translators) {
		for (Translator translator : translators) {
			try {
				return translator.getMessage(key);
			} catch (NoTranslationException e) {
				// the next translator may have it
			}
		}
		return key;
	}
}
