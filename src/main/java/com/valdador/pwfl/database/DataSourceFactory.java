package com.valdador.pwfl.database;

import javax.sql.DataSource;

/**
 * Holds the program's data source: the listener binds the one it made from the home directory's
 * config (or took from JNDI in legacy mode) before anything else uses the database, and the rest
 * of the program (Spring's session factory, DBUtils, DBManagement, the log appender) reads it here.
 */
public class DataSourceFactory {

    private static volatile DataSource dataSource;

    public static void bindDataSource(DataSource ds) {
        dataSource = ds;
    }

    public static DataSource getDataSource() {
        if (dataSource == null) {
            throw new IllegalStateException("The data source is not set up yet");
        }
        return dataSource;
    }
}
