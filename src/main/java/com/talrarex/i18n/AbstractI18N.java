package com.talrarex.i18n;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.Globals;
import org.enhydra.shark.Shark;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Translations of the program, read from a resource bundle in the user's language. Subclasses name
 * the bundle: the program's own texts ({@link I18N}), the process packages' texts ({@link I18Nxpdl})
 * and the installation's own texts ({@link I18NCustom}). A key without a translation reads as the key
 * itself, so a missing text shows its key instead of breaking the page.
 */
public abstract class AbstractI18N {

    private static final Logger log = Logger.getLogger(AbstractI18N.class);

    protected final Locale locale;

    private ResourceBundle bundle;

    protected AbstractI18N(Locale locale) {
        this.locale = locale != null ? locale : LocaleContextHolder.getLocale();
    }

    protected AbstractI18N(HttpServletRequest request) {
        this(getLocale(request));
    }

    protected AbstractI18N() {
        this(LocaleContextHolder.getLocale());
    }

    /** Loads this kind's bundle for the locale; null when there is none. */
    protected abstract ResourceBundle loadBundle(Locale locale);

    public ResourceBundle getBundle() {
        if (bundle == null) {
            try {
                bundle = loadBundle(locale);
            } catch (MissingResourceException e) {
                bundle = null;
            }
        }
        return bundle;
    }

    public Locale getLocale() {
        return locale;
    }

    /** The translation of the key; the key itself (logged) when it has none. */
    public String getString(String key) {
        String value = lookup(key);
        if (value == null) {
            log.debug("No translation of [" + key + "] for " + locale + " in " + getClass().getSimpleName());
            return key;
        }
        return value;
    }

    /** The translation of the key with its placeholders {0}, {1}, … filled from the arguments. */
    public String getString(String key, Object[] arguments) {
        return new MessageFormat(getString(key), locale).format(arguments);
    }

    /**
     * The translation of the key, else that of the fallback key (a wider key of the same text); the
     * key itself when neither has one.
     */
    public String getString(String key, String fallbackKey) {
        String value = lookup(key);
        if (value == null) {
            value = lookup(fallbackKey);
        }
        return value == null ? getString(key) : value;
    }

    /** As {@link #getString} but without logging a missing key. */
    public String getStringSilent(String key) {
        String value = lookup(key);
        return value == null ? key : value;
    }

    private String lookup(String key) {
        if (key == null) {
            return null;
        }
        ResourceBundle b = getBundle();
        if (b == null || !b.containsKey(key)) {
            return null;
        }
        return b.getString(key);
    }

    /** The languages of the installation (Shark property SupportedLanguages, e.g. "pl;en"), the first is the default. */
    public static List<Locale> getSupportedLocales() {
        String languages = Shark.getInstance().getProperties().getProperty("SupportedLanguages", "pl;en");
        List<Locale> locales = new ArrayList<Locale>();
        for (String language : languages.split(";")) {
            if (!language.trim().isEmpty()) {
                locales.add(new Locale(language.trim()));
            }
        }
        return locales;
    }

    /** The user's language: the one kept in the session, else the request's. */
    public static Locale getLocale(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            Object locale = session.getAttribute(Globals.LOCALE_KEY);
            if (locale instanceof Locale) {
                return (Locale) locale;
            }
        }
        return request.getLocale() != null ? request.getLocale() : LocaleContextHolder.getLocale();
    }

    /** Keeps the user's chosen language (e.g. "en") in the session. */
    public static void setSessionLocale(HttpSession session, String language) {
        session.setAttribute(Globals.LOCALE_KEY, new Locale(language));
    }

    /** Drops the loaded bundles, so that changed translation files are read again. */
    public static void refresh() {
        ResourceBundle.clearCache();
        ResourceBundle.clearCache(AbstractI18N.class.getClassLoader());
        I18Nxpdl.refreshLoader();
        I18NCustom.refreshLoader();
    }
}
