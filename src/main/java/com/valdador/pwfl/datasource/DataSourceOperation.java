package com.valdador.pwfl.datasource;

/**
 * The operation a data source performs: read rows, update, insert or delete them, or fetch a file.
 */
public enum DataSourceOperation {
	READ,
	UPDATE,
	INSERT,
	DELETE,
	FILE
}
