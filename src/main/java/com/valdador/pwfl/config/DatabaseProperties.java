/*
 * Maps the database properties file to a DatabaseConfig and back. Each getConfig call re-reads the
 * file. updateConfig reads the current config, lets the caller's function change it, and rewrites
 * the file from the result. Both methods are synchronized on the instance, so a read cannot
 * interleave with a rewrite made through the same object.
 */
package com.valdador.pwfl.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.UnaryOperator;

/**
 * The database settings kept in {@value #FILE} of the home directory:
 * {@code database.host}, {@code database.port}, {@code database.name}, {@code database.user},
 * {@code database.password}, and the pool's {@code database.pool.maxActive},
 * {@code database.pool.maxIdle}, {@code database.pool.maxWait} (ms). Without
 * {@code database.name} the embedded database is used.
 */
public class DatabaseProperties {

    public static final String FILE = "config/database.properties";

    private final Path file;

    public DatabaseProperties(Path file) {
        this.file = file;
    }

    public synchronized DatabaseConfig getConfig() {
        Properties p = load();
        String name = p.getProperty("database.name");
        // A blank or whitespace-only name becomes null, so ' ' counts the same as a missing entry,
        // and ' pw ' becomes pw. Port and pool numbers are trimmed and then parsed, so a
        // non-numeric value makes getConfig throw NumberFormatException.
        DatabaseConfig.Connection connection = new DatabaseConfig.Connection(
                p.getProperty("database.host", "127.0.0.1"),
                Integer.parseInt(p.getProperty("database.port", "5432").trim()),
                name == null || name.trim().isEmpty() ? null : name.trim(),
                p.getProperty("database.user"),
                p.getProperty("database.password"));
        return new DatabaseConfig(connection,
                Integer.parseInt(p.getProperty("database.pool.maxActive", "50").trim()),
                Integer.parseInt(p.getProperty("database.pool.maxIdle", "10").trim()),
                Long.parseLong(p.getProperty("database.pool.maxWait", "30000").trim()));
    }

    /** Applies the change to the stored settings and writes them back to the file. */
    public synchronized void updateConfig(UnaryOperator<DatabaseConfig> change) {
        // The file is read twice: once through getConfig to build the value the change works on,
        // and once as raw Properties. The second read keeps keys this class does not manage when
        // the file is rewritten.
        DatabaseConfig config = change.apply(getConfig());
        Properties p = load();
        DatabaseConfig.Connection c = config.connection();
        set(p, "database.host", c.getHost());
        set(p, "database.port", String.valueOf(c.getPort()));
        set(p, "database.name", c.getName());
        set(p, "database.user", c.getUser());
        set(p, "database.password", c.getPassword());
        set(p, "database.pool.maxActive", String.valueOf(config.maxActive()));
        set(p, "database.pool.maxIdle", String.valueOf(config.maxIdle()));
        set(p, "database.pool.maxWait", String.valueOf(config.maxWaitMillis()));
        try {
            // Creating the config folder first lets the first save into a fresh home directory
            // succeed.
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                p.store(out, "PlusWorkflow database");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void set(Properties p, String key, String value) {
        if (value == null) {
            p.remove(key);
        } else {
            p.setProperty(key, value);
        }
    }

    private Properties load() {
        Properties p = new Properties();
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
