/*
 * Every public lookup funnels into lookup, which asks the message source that SpringContext
 * supplies and returns null for a null code or a missing key. getMessage then logs a warning and
 * returns the key, while getOptionalMessage returns the key without logging. The overloads that
 * take no locale, or are given a null one, use the current request's locale from
 * LocaleContextHolder.
 */
package com.valdador.pwfl.i18n;

import com.valdador.pwfl.util.SpringContext;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.MessageSourceAccessor;

/**
 * The program's texts for code that is no Spring bean: messages of the Spring message source (the
 * bundle com.talrarex.i18n.messages) in the given language, or in the current request's language
 * (LocaleContextHolder). A missing text reads as its key: {@code getMessage} logs it,
 * {@code getOptionalMessage} does not.
 */
public class MessageHelper {

    private static final Logger log = Logger.getLogger(MessageHelper.class);

    private static final MessageHelper instance = new MessageHelper();

    public static MessageHelper getInstance() {
        return instance;
    }

    public MessageSourceAccessor getMessageSourceAccessor() {
        // A new accessor is built on each call around the message source the Spring context holds
        // at that moment.
        return new MessageSourceAccessor(messageSource());
    }

    private static MessageSource messageSource() {
        // The source is fetched anew on every lookup, so it must not be used before the Spring
        // context has been started.
        return SpringContext.getInstance();
    }

    public static String getMessage(String code) {
        return getMessage(code, LocaleContextHolder.getLocale(), null);
    }

    public static String getMessage(String code, Locale locale) {
        return getMessage(code, locale, null);
    }

    /**
     * A call with only a code picks getMessage(String), and a Locale as the second argument picks
     * getMessage(String, Locale), so this varargs form takes every other argument list.
     */
    public static String getMessage(String code, Object... args) {
        return getMessage(code, LocaleContextHolder.getLocale(), args);
    }

    public static String getMessage(String code, Locale locale, Object[] args) {
        String message = lookup(code, locale, args);
        // A null code also lands here: the warning names the key "null" and null is returned.
        if (message == null) {
            log.warn("No text for key [" + code + "] in " + locale);
            // For example, a missing "Licencja_wygasla" returns "Licencja_wygasla" itself, so the
            // screen shows the raw key.
            return code;
        }
        return message;
    }

    public static String getOptionalMessage(String code) {
        return getOptionalMessage(code, LocaleContextHolder.getLocale(), null);
    }

    public static String getOptionalMessage(String code, Locale locale) {
        return getOptionalMessage(code, locale, null);
    }

    /**
     * This overload is not varargs, so callers must pass an array.
     */
    public static String getOptionalMessage(String code, Object[] args) {
        return getOptionalMessage(code, LocaleContextHolder.getLocale(), args);
    }

    public static String getOptionalMessage(String code, Locale locale, Object[] args) {
        String message = lookup(code, locale, args);
        return message == null ? code : message;
    }

    private static String lookup(String code, Locale locale, Object[] args) {
        if (code == null) {
            return null;
        }
        try {
            // A null locale falls back to the request's locale, so the two ways of asking for the
            // request's language give the same result.
            return messageSource().getMessage(code, args, locale != null ? locale : LocaleContextHolder.getLocale());
        } catch (NoSuchMessageException e) {
            return null;
        }
    }
}
