package com.talrarex.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The program's own texts: the resource bundle {@value #BUNDLE} on the class path.
 */
public class I18N extends AbstractI18N {

    public static final String BUNDLE = "com.talrarex.i18n.messages";

    public I18N() {
        super();
    }

    public I18N(HttpServletRequest request) {
        super(request);
    }

    public I18N(Locale locale) {
        super(locale);
    }

    @Override
    protected ResourceBundle loadBundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE, locale, I18N.class.getClassLoader());
    }
}
