/*
 * Keeps a directory and a class loader whose class path is only that directory, so that bundles
 * named baseName are read from its properties files. initialize sets the directory and then calls
 * refresh, which replaces the loader. get asks ResourceBundle for the bundle through the current
 * loader. The volatile fields are shared by every caller of the instance.
 */
package com.talrarex.i18n;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Resource bundles kept as {@code <name>_<language>.properties} files in a directory outside the
 * program (set at start by PlusWorkflow.configure).
 */
class DirectoryBundles {

    private static final Logger log = Logger.getLogger(DirectoryBundles.class);

    private final String baseName;

    private volatile File directory;

    private volatile ClassLoader loader;

    DirectoryBundles(String baseName) {
        this.baseName = baseName;
    }

    void initialize(String path) {
        // A null or blank path leaves no directory, so refresh sets no loader and get returns
        // null.
        directory = path == null || path.trim().isEmpty() ? null : new File(path.trim());
        if (directory != null && !directory.isDirectory()) {
            log.warn("Translation directory " + directory + " does not exist");
        }
        refresh();
    }

    void refresh() {
        // ResourceBundle caches bundles per loader, so the old loader's entries are cleared;
        // otherwise they would stay in the cache.
        ClassLoader old = loader;
        if (old != null) {
            ResourceBundle.clearCache(old);
        }
        loader = null;
        if (directory != null) {
            try {
                // With a null parent, the bootstrap loader is the parent, so a bundle of the same
                // name on the program's class path is not found.
                loader = new URLClassLoader(new URL[] { directory.toURI().toURL() }, null);
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    ResourceBundle get(Locale locale) {
        // The loader is read once, so a concurrent refresh can't change it between the null check
        // and the lookup.
        ClassLoader l = loader;
        if (l == null) {
            return null;
        }
        try {
            return ResourceBundle.getBundle(baseName, locale, l);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
