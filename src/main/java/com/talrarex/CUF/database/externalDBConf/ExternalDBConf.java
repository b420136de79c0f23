/*
 * A JPA entity in table pm_externaldbconf that keeps, as plain text columns, the settings needed
 * to open a JDBC connection to an outside database. Query choosers that run on such a database
 * refer to a row through externalDBConfName. The mapping puts no unique or not-null constraint on
 * any column, and the class checks none of the values.
 */
package com.talrarex.CUF.database.externalDBConf;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Connection settings of an outside database under a name: JDBC URL, driver class, login and
 * password.
 */
@Entity
@Table(name = "pm_externaldbconf")
public class ExternalDBConf {

	/**
	 * The database's identity column assigns the id on insert, so it stays null until the entity
	 * is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@Column(name = "externaldbconfname")
	private String externalDBConfName;
	/**
	 * The column allows up to 2000 characters, which leaves room for JDBC URLs with many
	 * parameters.
	 */
	@Column(name = "url", length = 2000)
	private String url;
	@Column(name = "driver")
	private String driver;
	@Column(name = "login")
	private String login;
	/**
	 * The password is stored exactly as it is set; this class does not transform it.
	 */
	@Column(name = "password")
	private String password;

	/**
	 * JPA needs this no-argument constructor to build instances when it loads rows.
	 */
	public ExternalDBConf() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getExternalDBConfName() {
		return externalDBConfName;
	}

	public void setExternalDBConfName(String externalDBConfName) {
		this.externalDBConfName = externalDBConfName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
