package com.valdador.pwfl.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Sets up the process environment from the config before anything else starts: the home directory
 * becomes the system property {@value HomeDirectory#PROPERTY} (placeholders in PlusWorkflow.conf and
 * in the log4j config name it), its {@code logs} and {@code temp} folders exist, and every setting
 * of the config that starts with {@value #SYSTEM_PREFIX} becomes a system property without the
 * prefix (for example {@code system.java.io.tmpdir}).
 */
public class Environment {

    public static final String SYSTEM_PREFIX = "system.";

    public static void setupEnvironment(Config config) throws IOException {
        Path home = config.getHomeDirectory().getPath();
        System.setProperty(HomeDirectory.PROPERTY, home.toString());
        if (config.getHomeDirectory().isExplicitlySet()) {
            Files.createDirectories(home.resolve("logs"));
            Files.createDirectories(home.resolve("temp"));
        }
        for (String key : config.getProperties().stringPropertyNames()) {
            if (key.startsWith(SYSTEM_PREFIX)) {
                System.setProperty(key.substring(SYSTEM_PREFIX.length()), config.getProperty(key));
            }
        }
    }

    /** A value of the environment set up above. */
    public static String get(String key) {
        return System.getProperty(key);
    }
}
