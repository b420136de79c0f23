/*
 * Registered as the localeResolver bean, this resolves the web app's locale per request. The
 * supported languages come from the Shark property SupportedLanguages, a semicolon-separated list
 * that defaults to pl;en, and at startup the first entry becomes the JVM default locale. If a
 * request has a session with a non-blank username, the locale comes from the session cache or else
 * from the user's saved settings, and is then cached in the session. Otherwise, or when reading
 * the settings fails, the browser locale is used if its language is supported, and the JVM default
 * if not.
 */
package com.valdador.pwfl.web.support;

import com.valdador.pwfl.administration.user.UserSettingsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.web.servlet.i18n.AbstractLocaleResolver;

@Component("localeResolver")
public class UserLocaleResolver extends AbstractLocaleResolver {

	/**
	 * Attribute name for user locale
	 */
	public static final String USER_LOCALE_ATTRIBUTE = "org.apache.struts.action.LOCALE";

	public static final Logger log = Logger.getLogger(UserLocaleResolver.class);

	@Autowired
	private UserSettingsService settingsService;

	private List<String> supportedLocales = new ArrayList<String>();
	
	@PostConstruct
	void initDefaultLocale() {
		String supportedLangs = Shark.getInstance().getProperties().getProperty("SupportedLanguages", "pl;en");
		supportedLocales = new ArrayList<>(Arrays.asList(supportedLangs.split(";")));
		// Locale.setDefault affects the whole JVM, and getDefaultLocale falls back to this value;
		// with the default property it becomes "pl".
		Locale.setDefault(new Locale(supportedLocales.get(0)));
	}

	@Override
	public Locale resolveLocale(HttpServletRequest request) {
		// Passing false means an anonymous request without a session does not get one created
		// here.
		HttpSession session = request.getSession(false);
		if (session == null) {
			return getDefaultLocale(request);
		}
		
		String username = (String)session.getAttribute("username");
		if (StringUtils.isBlank(username)) {
			return getDefaultLocale(request);
		}
		
		// A locale cached under this attribute takes priority over the saved settings and stays
		// until the session ends or setLocale replaces it.
		Locale locale = (Locale)session.getAttribute(USER_LOCALE_ATTRIBUTE);
		if (locale != null) {
			return locale;
		}

		try {
			locale = resolveUserLocale(username, request);
			// Caching means the settings service is queried only until a lookup for this session
			// succeeds.
			setSessionLocale(request, locale);
			return locale;
		} catch (RuntimeException e) {
			log.error("Nie udało się odczytać ustawień językowych użytkowika. Zostaną zastosowane ustawienia przeglądarki", e);
			return getDefaultLocale(request);
		}
	}

	protected Locale getDefaultLocale(HttpServletRequest request) {
		Locale locale = request.getLocale();
		// Only the language part is checked, so en_US passes when en is supported and is returned
		// with its country.
		if (locale == null || !isSupported(locale)) {
			locale = Locale.getDefault();
		}
		return locale;
	}

	protected Locale resolveUserLocale(String username, HttpServletRequest request) {
		Locale locale = settingsService.getUserLocale(username);
		
		// A missing or unsupported saved locale falls back to the browser or default locale, and
		// resolveLocale then caches that fallback in the session.
		if (locale == null || !isSupported(locale)) {
			locale = getDefaultLocale(request);
		}
		
		return locale;
	}

	protected boolean isSupported(Locale locale) {
		return supportedLocales.contains(locale.getLanguage());
	}

	protected void setSessionLocale(HttpServletRequest request, Locale locale) {
		// setLocale never uses the response, so null is passed.
		setLocale(request, null, locale);
	}

	@Override
	public void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale) {
		Assert.notNull(request);
		Assert.notNull(locale);
		// getSession() creates a session if none exists, unlike the lookup in resolveLocale.
		HttpSession session = request.getSession();
		session.setAttribute(USER_LOCALE_ATTRIBUTE, locale);
	}
}
