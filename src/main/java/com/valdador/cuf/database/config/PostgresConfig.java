package com.valdador.cuf.database.config;

/**
 * Connection settings of a PostgreSQL database: by datasource name or by URL and credentials.
 */
public class PostgresConfig extends DatabaseConfig {

	public static final String DRIVER = "org.postgresql.Driver";
	public static final String DIALECT = "org.hibernate.dialect.PostgreSQL82Dialect";

	public PostgresConfig(String connectionDatasource) {
		super(connectionDatasource);
		this.driverClassName = DRIVER;
		this.dialectClassName = DIALECT;
		this.type = DatabaseType.POSTGRESQL;
	}

	public PostgresConfig(String url, String userName, String password) {
		super(DRIVER, DIALECT, url, userName, password);
		this.type = DatabaseType.POSTGRESQL;
	}
}
