package com.valdador.cuf.database.config;

/**
 * Connection settings of a Microsoft SQL Server database: by datasource name or by URL and
 * credentials.
 */
public class MSSqlConfig extends DatabaseConfig {

	public static final String DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	public static final String DIALECT = "org.hibernate.dialect.SQLServerDialect";

	public MSSqlConfig(String connectionDatasource) {
		super(connectionDatasource);
		this.driverClassName = DRIVER;
		this.dialectClassName = DIALECT;
		this.type = DatabaseType.MSSQL;
	}

	public MSSqlConfig(String url, String userName, String password) {
		super(DRIVER, DIALECT, url, userName, password);
		this.type = DatabaseType.MSSQL;
	}
}
