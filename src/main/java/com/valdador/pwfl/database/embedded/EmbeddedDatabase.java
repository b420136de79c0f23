package com.valdador.pwfl.database.embedded;

import com.valdador.pwfl.config.DatabaseConfig;
import com.valdador.pwfl.config.HomeDirectory;
import com.valdador.pwfl.database.embedded.postgres.PgCtl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The database that runs inside the home directory when the config names no database: the
 * PostgreSQL binaries under {@code postgres/} of the home directory, the cluster in
 * {@code database/}, listening on localhost:{@value #PORT}, with the database
 * {@value #DATABASE} owned by the {@code postgres} user.
 */
public class EmbeddedDatabase {

    private static final Logger log = LoggerFactory.getLogger(EmbeddedDatabase.class);

    public static final int PORT = 5433;

    public static final String DATABASE = "plusworkflow";

    public static final String USER = "postgres";

    private final Path binDirectory;

    private final Path dataDirectory;

    private PgCtl pgCtl;

    private boolean startedHere;

    public EmbeddedDatabase(HomeDirectory homeDirectory) {
        this.binDirectory = homeDirectory.path("postgres");
        this.dataDirectory = homeDirectory.path("database");
    }

    /** Starts the cluster (made on the first start) and returns the connection to its database. */
    public DatabaseConfig.Connection start() {
        try {
            pgCtl = PgCtl.create(binDirectory);
            if (!Files.exists(dataDirectory.resolve("PG_VERSION"))) {
                Files.createDirectories(dataDirectory);
                log.info("Creating the embedded database cluster in {}", dataDirectory);
                log.info(pgCtl.initDb(dataDirectory));
            }
            if (!pgCtl.isRunning(dataDirectory)) {
                log.info("Starting the embedded database on port {}", PORT);
                log.info(pgCtl.start(dataDirectory, PORT));
                startedHere = true;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        createDatabase();
        return new DatabaseConfig.Connection("localhost", PORT, DATABASE, USER, "");
    }

    private void createDatabase() {
        String url = "jdbc:postgresql://localhost:" + PORT + "/postgres";
        try (Connection c = DriverManager.getConnection(url, USER, "");
             PreparedStatement ps = c.prepareStatement("select 1 from pg_database where datname = ?")) {
            ps.setString(1, DATABASE);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    try (Statement st = c.createStatement()) {
                        st.execute("create database " + DATABASE + " encoding 'UTF8'");
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not create the embedded database " + DATABASE, e);
        }
    }

    /** Stops the cluster if this object started it. */
    public void stop() {
        if (pgCtl != null && startedHere) {
            log.info("Stopping the embedded database");
            log.info(pgCtl.stop(dataDirectory));
            startedHere = false;
        }
    }
}
