/*
 * Every call reads the file anew, and set rewrites the whole file with one key changed, so stored
 * values last across restarts. The methods are synchronized on the instance, which stops two calls
 * to set on the same object from overwriting each other's read-modify-write.
 */
package com.valdador.pwfl.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Small key-value settings that the running program writes itself (for example that the database
 * setup was completed), kept in {@value #FILE} of the home directory.
 */
@Component
public class PropertiesStore {

    public static final String FILE = "config/store.properties";

    private final Path file;

    @Autowired
    public PropertiesStore(HomeDirectory homeDirectory) {
        this.file = homeDirectory.path(FILE);
    }

    public synchronized boolean contains(String key) {
        return load().containsKey(key);
    }

    public synchronized String get(String key) {
        return load().getProperty(key);
    }

    public synchronized void set(String key, String value) {
        Properties p = load();
        // setProperty puts the pair into a Hashtable, which throws NullPointerException for a null
        // key or value, so set cannot remove an entry.
        p.setProperty(key, value);
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                p.store(out, null);
            }
        } catch (IOException e) {
            // I/O failures come out as UncheckedIOException, so callers do not have to declare
            // IOException.
            throw new UncheckedIOException(e);
        }
    }

    private Properties load() {
        Properties p = new Properties();
        // With no file, load returns empty Properties, so contains gives false and get gives null
        // until the first set.
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return p;
    }
}
