package com.talrarex.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Texts of the process packages (names and descriptions of packages, processes, activities and
 * variables, keyed by XpdlKey): the bundle {@value #BUNDLE} in the directory PATH_TO_XPDL_BUNDLE.
 */
public class I18Nxpdl extends AbstractI18N {

    public static final String BUNDLE = "xpdl";

    private static final DirectoryBundles bundles = new DirectoryBundles(BUNDLE);

    public static void initialize(String path) {
        bundles.initialize(path);
    }

    static void refreshLoader() {
        bundles.refresh();
    }

    public I18Nxpdl() {
        super();
    }

    public I18Nxpdl(HttpServletRequest request) {
        super(request);
    }

    public I18Nxpdl(Locale locale) {
        super(locale);
    }

    @Override
    protected ResourceBundle loadBundle(Locale locale) {
        return bundles.get(locale);
    }
}
