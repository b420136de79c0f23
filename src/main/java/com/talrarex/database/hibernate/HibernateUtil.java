/*
 * Holds the session factory, dialect, database vendor and configuration in static fields set by
 * init, and gives the rest of the data layer sessions and a table-existence check. init must run
 * before getSession, because the factory field starts out null.
 */
package com.talrarex.database.hibernate;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.query.SimpleQuery;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;

public class HibernateUtil {
	private static Logger log = Logger.getLogger(HibernateUtil.class);

	private static Configuration configuration;

	private static DatabaseVendor databaseVendor;

	private static Dialect dialect;

	private static SessionFactory sessionFactory;

	public static void init(SessionFactory sessionFactory, Dialect dialect, DatabaseVendor vendor, Configuration configuration) {
		HibernateUtil.sessionFactory = sessionFactory;
		HibernateUtil.dialect = dialect;
		HibernateUtil.databaseVendor = vendor;
		HibernateUtil.configuration = configuration;
	}

	public static DatabaseVendor getDatabaseVendor() {
		return HibernateUtil.databaseVendor;
	}

	public static Dialect getDialect() {
		return HibernateUtil.dialect;
	}

	public static Session getSession() {
		// Returns the factory's context-bound current session rather than opening a new one, so
		// callers in the same context share one session.
		return HibernateUtil.sessionFactory.getCurrentSession();
	}

	public static SessionFactory getSessionFactory() {
		return HibernateUtil.sessionFactory;
	}

	/**
	 * Checks if table with {@code tableName} exists in the database.
	 * @param tableName
	 * @return
	 * @throws HibernateException
	 */
	public static boolean tableExists(String tableName) throws HibernateException {
		// The existence query text comes from the vendor-specific NativeDatabase implementation;
		// any non-null unique result counts as the table existing.
		SimpleQuery tableExistsQuery = new SimpleQuery(NativeDatabase.getImplementation().getTableExistsQuery(tableName));
		Object teqResult = tableExistsQuery.uniqueResult();
		return teqResult != null;
	}

	/**
	 * Does nothing; sessions are obtained from the session factory's current context.
	 */
	@Deprecated
	public static void closeSession() {
	}

	/**
	 * Getter of HibernateUtil.configuration field.
	 * @return
	 */
	public static Configuration getConfiguration() {
		return HibernateUtil.configuration;
	}
}
