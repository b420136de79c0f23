/*
 * Each call builds a new BasicDataSource from the config's connection and pool sizes, always with
 * the PostgreSQL driver.
 */
package com.valdador.pwfl.database;

import com.valdador.pwfl.config.DatabaseConfig;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * Makes the program's connection pool (commons-dbcp) for the configured database.
 */
public class ConnectionPoolFactory {

    public static DataSource create(DatabaseConfig config) {
        DatabaseConfig.Connection connection = config.connection();
        BasicDataSource ds = new BasicDataSource();
        ds.setDriverClassName(DatabaseConfig.DRIVER);
        ds.setUrl(connection.toJdbcUrl());
        ds.setUsername(connection.getUser());
        ds.setPassword(connection.getPassword());
        ds.setMaxActive(config.maxActive());
        ds.setMaxIdle(config.maxIdle());
        ds.setMaxWait(config.maxWaitMillis());
        // Each connection is checked with select 1 before it is handed out. A connection that
        // fails the check is dropped from the pool rather than given to the caller.
        ds.setValidationQuery("select 1");
        ds.setTestOnBorrow(true);
        return ds;
    }
}
