package com.talrarex.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The installation's own texts (names of document classes, views, custom scheduled tasks): the
 * bundle {@value #BUNDLE} in the directory PATH_TO_CUSTOM_BUNDLE.
 */
public class I18NCustom extends AbstractI18N {

    public static final String BUNDLE = "custom";

    private static final DirectoryBundles bundles = new DirectoryBundles(BUNDLE);

    public static void initialize(String path) {
        bundles.initialize(path);
    }

    static void refreshLoader() {
        bundles.refresh();
    }

    public I18NCustom() {
        super();
    }

    public I18NCustom(HttpServletRequest request) {
        super(request);
    }

    public I18NCustom(Locale locale) {
        super(locale);
    }

    @Override
    protected ResourceBundle loadBundle(Locale locale) {
        return bundles.get(locale);
    }
}
