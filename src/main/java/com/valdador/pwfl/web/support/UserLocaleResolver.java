/*
 * Picks the locale for each request. A logged-in user's stored setting comes first, then the
 * browser's locale, then the JVM default. A locale counts as supported only when its language code
 * is in the list read from the Shark SupportedLanguages property. Once resolved for a logged-in
 * user, the locale is cached in the session. Later requests return it without asking the settings
 * service again.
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
	 * The session attribute key under which the resolved locale is cached, read back first in
	 * resolveLocale.
	 */
	public static final String USER_LOCALE_ATTRIBUTE = "org.apache.struts.action.LOCALE";
	public static final Logger log = Logger.getLogger(UserLocaleResolver.class);

	private UserSettingsService settingsService;

	/**
	 * Language codes only, such as "pl" or "en", filled once at startup by initDefaultLocale.
	 */
	private List<String> supportedLocales = new ArrayList<String>();

	@PostConstruct
	void initDefaultLocale() {
		// With the fallback "pl;en" the list is [pl, en] and the JVM default becomes Polish. An
		// empty property would leave a single empty code as the default.
		String supportedLangs = Shark.getInstance().getProperties().getProperty("SupportedLanguages", "pl;en");
		supportedLocales = new ArrayList<String>(Arrays.asList(supportedLangs.split(";")));
		Locale.setDefault(new Locale(supportedLocales.get(0)));
	}

	@Autowired
	public void setSettingsService(UserSettingsService settingsService) {
		this.settingsService = settingsService;
	}

	@Override
	public Locale resolveLocale(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		// Looks up the session without creating one, so anonymous requests get the browser or
		// default locale and leave no session behind.
		if (session == null) {
			return getDefaultLocale(request);
		}

		String username = (String) session.getAttribute("username");
		if (StringUtils.isBlank(username)) {
			return getDefaultLocale(request);
		}

		// A cached value wins even if the user's stored setting has changed since it was cached.
		Locale locale = (Locale) session.getAttribute(USER_LOCALE_ATTRIBUTE);
		if (locale != null) {
			return locale;
		}

		try {
			locale = resolveUserLocale(username, request);
			// Caches the result, including a browser or default fallback from resolveUserLocale,
			// so the settings service is asked at most once per session.
			setLocale(request, null, locale);
			return locale;
		} catch (RuntimeException e) {
			log.error("Nie udało się odczytać ustawień językowych użytkowika. Zostaną zastosowane ustawienia przeglądarki", e);
			return getDefaultLocale(request);
		}
	}

	protected Locale getDefaultLocale(HttpServletRequest request) {
		Locale locale = request.getLocale();
		// Only the language is compared, so with "pl;en" a browser locale of en_GB is kept while
		// de_DE falls back to the JVM default.
		if (locale == null || !checkLocale(locale)) {
			locale = Locale.getDefault();
		}
		return locale;
	}

	protected Locale resolveUserLocale(String username, HttpServletRequest request) {
		Locale locale = settingsService.getUserLocale(username);
		// A missing or unsupported stored setting falls back to the browser choice, without an
		// error.
		if (locale == null || !checkLocale(locale)) {
			locale = getDefaultLocale(request);
		}
		return locale;
	}

	protected boolean checkLocale(Locale locale) {
		return supportedLocales.contains(locale.getLanguage());
	}

	@Override
	public void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale) {
		Assert.notNull(request);
		Assert.notNull(locale);
		HttpSession session = request.getSession();
		session.setAttribute(USER_LOCALE_ATTRIBUTE, locale);
	}

}
