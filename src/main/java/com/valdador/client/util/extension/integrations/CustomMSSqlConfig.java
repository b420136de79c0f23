/*
 * Presets a database configuration for Microsoft SQL Server with its JDBC driver, Hibernate
 * dialect and MSSQL type. One constructor takes a datasource name. The other passes a null
 * datasource and sets the url and credentials itself.
 */
package com.valdador.client.util.extension.integrations;

import com.valdador.cuf.database.config.DatabaseConfig;
import com.valdador.cuf.database.config.DatabaseType;

public class CustomMSSqlConfig extends DatabaseConfig{
	
	public CustomMSSqlConfig(String connectionDatasource)
	{
		super(connectionDatasource);
		initDefaults();
	}
	
	public CustomMSSqlConfig(String url, String userName, String password)
	{
		super(null);
		// This runs after the base constructor, so these defaults overwrite any values it set.
		initDefaults();
		this.url = url;
		this.userName = userName;
		this.password = password;
	}
	
	private void initDefaults()
	{
		this.driverClassName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
		this.dialectClassName = "org.hibernate.dialect.SQLServerDialect";
		this.type = DatabaseType.MSSQL;
	}
}
