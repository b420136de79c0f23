package com.valdador.pwfl.database.shark;

import com.valdador.pwfl.config.DatabaseConfig;

import java.util.Properties;

/**
 * Puts the database of the home-directory config into the Shark properties: the DODS database
 * manager's JDBC settings for the logical database {@code sharkdb} and the database name that
 * NativeDatabase reads.
 */
public class SharkDatabaseProperties {

    public static final String PREFIX = "DatabaseManager.DB.sharkdb.";

    public static void init(Properties sharkConf, DatabaseConfig dbConfig) {
        DatabaseConfig.Connection c = dbConfig.connection();
        sharkConf.setProperty("DatabaseManager.DB.DatabaseName", c.getName());
        sharkConf.setProperty(PREFIX + "DatabaseType", "PostgreSQL");
        sharkConf.setProperty(PREFIX + "JdbcDriver", DatabaseConfig.DRIVER);
        sharkConf.setProperty(PREFIX + "Connection.Url", c.toJdbcUrl());
        sharkConf.setProperty(PREFIX + "Connection.User", nullToEmpty(c.getUser()));
        sharkConf.setProperty(PREFIX + "Connection.Password", nullToEmpty(c.getPassword()));
        sharkConf.setProperty(PREFIX + "Connection.MaxPoolSize", String.valueOf(dbConfig.maxActive()));
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
