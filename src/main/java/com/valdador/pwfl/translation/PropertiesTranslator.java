/*
 * Serves translations from Spring's reloadable properties message source under a settable name and
 * scope. Every getMessage overload ends in the four-argument one, which fills a missing locale
 * from LocaleContextHolder and turns Spring's NoSuchMessageException into NoTranslationException,
 * so that TranslationSupport can go on to the next translator.
 */
package com.valdador.pwfl.translation;

import java.util.Locale;

import org.springframework.context.NoSuchMessageException;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

/**
 * A translator over properties files (basenames such as "classpath:com/talrarex/i18n/messages",
 * read as UTF-8), in the order of the basenames: the first file that has the key gives the text.
 */
public class PropertiesTranslator extends ReloadableResourceBundleMessageSource implements Translator {

	private String name = "translator_properties";
	private TranslatorScope scope = TranslatorScope.SERVER;

	public PropertiesTranslator() {
		setDefaultEncoding("UTF-8");
		// With no system-locale fallback, a locale that has no file of its own falls to the base
		// file, not to the JVM's default language.
		setFallbackToSystemLocale(false);
	}

	public PropertiesTranslator(String name, TranslatorScope scope, String... basenames) {
		this();
		this.name = name;
		this.scope = scope;
		setBasenames(basenames);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public TranslatorScope getScope() {
		return scope;
	}

	@Override
	public String getMessage(String key) {
		// The cast passes a null argument array rather than an array holding one null.
		return getMessage(key, LocaleContextHolder.getLocale(), (Object[]) null);
	}

	@Override
	public String getMessage(String key, Object... args) {
		return getMessage(key, LocaleContextHolder.getLocale(), args);
	}

	@Override
	public String getMessage(String key, Locale locale) {
		return getMessage(key, locale, (Object[]) null);
	}

	@Override
	public String getMessage(String key, Locale locale, Object... args) {
		try {
			return getMessage(key, args, locale != null ? locale : LocaleContextHolder.getLocale());
		} catch (NoSuchMessageException e) {
			throw new NoTranslationException(key);
		}
	}
}
