package com.valdador.pwfl.translation;

import java.util.Locale;

/**
 * Texts of the program by key. Arguments fill the placeholders {0}, {1}… of the text; without a
 * locale the current user's language (LocaleContextHolder) is used. A key with no text throws
 * {@link NoTranslationException}.
 */
public interface Translator {

	/** The translator's name, under which {@link Translators#get(String)} hands it out. */
	String getName();

	TranslatorScope getScope();

	String getMessage(String key);

	String getMessage(String key, Object... args);

	String getMessage(String key, Locale locale);

	String getMessage(String key, Locale locale, Object... args);
}
