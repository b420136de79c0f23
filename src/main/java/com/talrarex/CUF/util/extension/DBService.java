package com.talrarex.CUF.util.extension;

import com.talrarex.database.hibernate.HibernateUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.jdbc.ReturningWork;

/**
 * Plain reads of database tables by name, through the program's session factory or another one
 * (e.g. of an external database). Table names must be plain SQL names (letters, digits, "_",
 * optionally schema-qualified).
 */
public class DBService {

	private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

	private SessionFactory sessionFactory;

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	private static String checkedName(String tableName) {
		if (tableName == null || !TABLE_NAME.matcher(tableName).matches()) {
			throw new IllegalArgumentException("Not a table name: " + tableName);
		}
		return tableName;
	}

	/** Every row of the table, each as a map from column name to value. */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getDataFromTable(String tableName) {
		String sql = "select * from " + checkedName(tableName);
		// The program's own factory when none is given: a session of its own, since no transaction runs here.
		Session session = (sessionFactory != null ? sessionFactory : HibernateUtil.getSessionFactory()).openSession();
		try {
			return session.createSQLQuery(sql).setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP).list();
		} finally {
			session.close();
		}
	}

	/** True when the database has a table of that name (in any case). */
	public boolean tableExists(final String tableName) {
		final String name = checkedName(tableName);
		ReturningWork<Boolean> work = new ReturningWork<Boolean>() {
			@Override
			public Boolean execute(Connection connection) throws SQLException {
				DatabaseMetaData meta = connection.getMetaData();
				String schema = null;
				String table = name;
				int dot = name.indexOf('.');
				if (dot > 0) {
					schema = name.substring(0, dot);
					table = name.substring(dot + 1);
				}
				for (String candidate : new String[] { table, table.toLowerCase(), table.toUpperCase() }) {
					try (ResultSet rs = meta.getTables(null, schema, candidate, new String[] { "TABLE" })) {
						if (rs.next()) {
							return true;
						}
					}
				}
				return false;
			}
		};
		Session session = (sessionFactory != null ? sessionFactory : HibernateUtil.getSessionFactory()).openSession();
		try {
			return session.doReturningWork(work);
		} finally {
			session.close();
		}
	}
}
