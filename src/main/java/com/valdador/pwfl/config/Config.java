/*
 * Loads the settings file once in read and passes the result to the package-private constructor,
 * so getProperty and getProperties serve that in-memory copy and later edits to the file are not
 * seen. The constructor also builds a DatabaseProperties for the database file of the same home
 * directory, and that object reads its own file anew on every call.
 */
package com.valdador.pwfl.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The program's own settings, read from {@value #FILE} in the home directory (a missing file gives
 * no settings). The database part lives in its own file, see {@link DatabaseProperties}.
 */
public class Config {

    public static final String FILE = "config/plusworkflow.properties";

    private final HomeDirectory homeDirectory;

    private final Properties properties;

    private final DatabaseProperties databaseProperties;

    Config(HomeDirectory homeDirectory, Properties properties) {
        this.homeDirectory = homeDirectory;
        this.properties = properties;
        this.databaseProperties = new DatabaseProperties(homeDirectory.path(DatabaseProperties.FILE));
    }

    public static Config read(HomeDirectory homeDirectory) throws IOException {
        Properties properties = new Properties();
        Path file = homeDirectory.path(FILE);
        // Only a missing file is tolerated; an existing file that cannot be opened or read makes
        // read throw IOException.
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
        }
        return new Config(homeDirectory, properties);
    }

    public HomeDirectory getHomeDirectory() {
        return homeDirectory;
    }

    public DatabaseProperties getDatabaseProperties() {
        return databaseProperties;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * Returns the same Properties object that getProperty reads, so any change made through it
     * shows in later lookups.
     */
    public Properties getProperties() {
        return properties;
    }
}
