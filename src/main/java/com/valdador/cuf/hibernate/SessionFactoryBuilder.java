/*
 * Builds a Hibernate SessionFactory from a DatabaseConfig, connecting either through a JNDI data
 * source or through an explicit driver, URL, user name and password. A dialect class name is
 * always required, the schema is validated against the mappings, and current sessions are bound to
 * the calling thread.
 */
package com.valdador.cuf.hibernate;

import com.valdador.cuf.database.config.DatabaseConfig;

import org.apache.commons.lang.StringUtils;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class SessionFactoryBuilder {
	/**
	 * The configured data source name is appended to this prefix to form the JNDI lookup name.
	 */
	private static final String DATASOURCE_PREFIX = "java:/comp/env/";

	public static SessionFactory buildSessionFactory(DatabaseConfig config) {
		Configuration cfg = new Configuration();
		// When a data source is configured, the driver, URL, user name and password are neither
		// checked nor set.
		if (config.hasConnectionDatasource())
			cfg.setProperty("hibernate.connection.datasource", DATASOURCE_PREFIX + config.getConnectionDatasource());
		else {
			checkConfigParams(config);
			cfg.setProperty("hibernate.connection.driver_class", config.getDriverClassName());
			cfg.setProperty("hibernate.connection.url", config.getUrl());
			cfg.setProperty("hibernate.connection.username", config.getUserName());
			cfg.setProperty("hibernate.connection.password", config.getPassword());
		}
		checkDialect(config);
		cfg.setProperty("hibernate.dialect", config.getDialectClassName());
		// validate makes building fail if the database schema does not match the mappings, instead
		// of altering the schema.
		cfg.setProperty("hibernate.hbm2ddl.auto", "validate");
		// With thread context, getCurrentSession returns the session bound to the calling thread.
		cfg.setProperty("hibernate.current_session_context_class", "thread");
		return cfg.buildSessionFactory();
	}

	private static void checkDialect(DatabaseConfig config) {
		if (StringUtils.isBlank(config.getDialectClassName())) {
			throw new IllegalArgumentException("Nie podano klasy dialect'u");
		}
	}

	private static void checkConfigParams(DatabaseConfig config) {
		// Each of the four values must be non-blank; the first blank one stops the build with
		// IllegalArgumentException, so a blank password is rejected too.
		if (StringUtils.isBlank(config.getDriverClassName())) {
			throw new IllegalArgumentException("Nie podano klasy sterownika");
		}
		if (StringUtils.isBlank(config.getUrl())) {
			throw new IllegalArgumentException("Nie podano URL");
		}
		if (StringUtils.isBlank(config.getUserName())) {
			throw new IllegalArgumentException("Nie podano nazwy użytkownika");
		}
		if (StringUtils.isBlank(config.getPassword())) {
			throw new IllegalArgumentException("Nie podano hasła");
		}
	}

}
