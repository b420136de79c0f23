package com.valdador.pwfl.database.support;

import com.valdador.pwfl.config.DatabaseConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Checks that a database given by its connection settings can be reached and logged into.
 */
public final class DatabaseTester {

	private static final Logger log = Logger.getLogger(DatabaseTester.class);

	private static final int VALIDATION_TIMEOUT_SECONDS = 5;

	private DatabaseTester() {
	}

	/**
	 * Opens a connection with the given settings and checks it is valid; false (logged) when the
	 * database can't be reached or refuses the login.
	 */
	public static boolean testDatabaseConnection(DatabaseConfig.Connection connection) {
		try {
			Class.forName(DatabaseConfig.DRIVER);
		} catch (ClassNotFoundException e) {
			log.error("JDBC driver not found: " + DatabaseConfig.DRIVER, e);
			return false;
		}
		try (Connection c = DriverManager.getConnection(connection.toJdbcUrl(), connection.getUser(), connection.getPassword())) {
			return c.isValid(VALIDATION_TIMEOUT_SECONDS);
		} catch (SQLException e) {
			log.warn("Database connection test failed for " + connection + ": " + e.getMessage());
			return false;
		}
	}
}
