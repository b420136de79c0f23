package com.valdador.cuf.database.config;

/**
 * Connection settings of an Oracle database: by datasource name or by thin-driver URL and
 * credentials.
 */
public class OracleConfig extends DatabaseConfig {

	public static final String DRIVER = "oracle.jdbc.OracleDriver";
	public static final String DIALECT = "org.hibernate.dialect.Oracle10gDialect";

	public OracleConfig(String connectionDatasource) {
		super(connectionDatasource);
		this.driverClassName = DRIVER;
		this.dialectClassName = DIALECT;
		this.type = DatabaseType.ORACLE;
	}

	public OracleConfig(String url, String userName, String password) {
		super(DRIVER, DIALECT, url, userName, password);
		this.type = DatabaseType.ORACLE;
	}
}
