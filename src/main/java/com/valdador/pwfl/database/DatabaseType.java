package com.valdador.pwfl.database;

/**
 * Enum typów baz danych obsługiwanych przez Plus Workflow.
 */
public enum DatabaseType {
	PostgreSQL, MSSQL, Oracle, DB2, DB2AS400;
}
