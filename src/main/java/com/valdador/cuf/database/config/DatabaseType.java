package com.valdador.cuf.database.config;

/**
 * The kind of outside database a {@link DatabaseConfig} connects to.
 */
public enum DatabaseType {
	POSTGRESQL, MSSQL, ORACLE
}
