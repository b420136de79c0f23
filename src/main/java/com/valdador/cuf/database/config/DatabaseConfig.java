package com.valdador.cuf.database.config;

/**
 * Connection settings of an outside database that CUF code opens its own Hibernate session
 * factory on: either a container datasource name (looked up under java:/comp/env/) or driver,
 * URL and credentials; the Hibernate dialect in both cases. Subclasses fill in the driver and
 * dialect of one database kind.
 */
public class DatabaseConfig {

	protected String connectionDatasource;
	protected String driverClassName;
	protected String dialectClassName;
	protected String url;
	protected String userName;
	protected String password;
	protected DatabaseType type;

	public DatabaseConfig() {
	}

	public DatabaseConfig(String connectionDatasource) {
		this.connectionDatasource = connectionDatasource;
	}

	public DatabaseConfig(String driverClassName, String dialectClassName, String url, String userName,
			String password) {
		this.driverClassName = driverClassName;
		this.dialectClassName = dialectClassName;
		this.url = url;
		this.userName = userName;
		this.password = password;
	}

	/** Whether a datasource name is set; it then takes precedence over URL and credentials. */
	public boolean hasConnectionDatasource() {
		return connectionDatasource != null && !connectionDatasource.trim().isEmpty();
	}

	public String getConnectionDatasource() {
		return connectionDatasource;
	}

	public void setConnectionDatasource(String connectionDatasource) {
		this.connectionDatasource = connectionDatasource;
	}

	public String getDriverClassName() {
		return driverClassName;
	}

	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public String getDialectClassName() {
		return dialectClassName;
	}

	public void setDialectClassName(String dialectClassName) {
		this.dialectClassName = dialectClassName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public DatabaseType getType() {
		return type;
	}

	public void setType(DatabaseType type) {
		this.type = type;
	}
}
