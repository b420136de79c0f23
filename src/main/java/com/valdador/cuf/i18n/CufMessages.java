/*
 * Looks up localized messages in the cuf/i18n/messages bundle, read as UTF-8, through static
 * methods only. The message source and its accessor are built on the first get call and reused
 * after that. get formats a message code with arguments, either for a given locale or for the
 * accessor's default.
 */
package com.valdador.cuf.i18n;

import java.util.Locale;

import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ResourceBundleMessageSource;

public class CufMessages {
    private static ResourceBundleMessageSource bundle;
    private static MessageSourceAccessor messageSourceAccessor;

    private static MessageSourceAccessor getMessageSource() {
        if (messageSourceAccessor == null) {
            bundle = new ResourceBundleMessageSource();
            bundle.setBasename("cuf/i18n/messages");
            bundle.setDefaultEncoding("UTF-8");
            messageSourceAccessor = new MessageSourceAccessor(bundle);
        }
        return messageSourceAccessor;
    }

    private CufMessages() {

    }

    public static String get(String code, Locale locale, Object... args) {
        return getMessageSource().getMessage(code, args, locale);
    }

    public static String get(String code, Object... args) {
        return getMessageSource().getMessage(code, args);
    }

}
