/*
 * Each query is native SQL on pm_plugins, and each result row is copied by hand into a
 * PluginConfiguration in the order of COLUMNS. The methods without a Session pass their work as a
 * callback to inTransaction, which begins a transaction on HibernateUtil's session, commits after
 * the work, and on a HibernateException rolls back and rethrows. addPlugin exists only with a
 * Session, so its insert takes effect only when the caller commits.
 */
package com.valdador.pwfl.persistence.plugins;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.plugin.PluginConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * The installed plugins (table pm_plugins, see sql/40-plugins.sql). The methods without a Session
 * run in their own transaction; the Session overloads run in the caller's transaction.
 */
public class PluginConfigurationDAO {

	private static final Logger log = Logger.getLogger(PluginConfigurationDAO.class);

	/**
	 * The select list and the insert both use this order, and getPlugins reads columns[0] to
	 * columns[4] by it, so a change here must be matched there.
	 */
	private static final String COLUMNS = "id, name, entryfilename, pluginfilemd5, pluginfilename";

	private interface Work<R> {
		R run(Session session);
	}

	private static <R> R inTransaction(Work<R> work) {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			R result = work.run(session);
			transaction.commit();
			return result;
		} catch (HibernateException he) {
			// A failed rollback is only logged, so the caller still receives the original
			// exception.
			try {
				if (transaction != null) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
	}

	/** The plugin with the given id, or null. */
	public static PluginConfiguration getPlugin(final String pluginId) {
		return inTransaction(new Work<PluginConfiguration>() {
			public PluginConfiguration run(Session session) {
				return getPlugin(session, pluginId);
			}
		});
	}

	public static PluginConfiguration getPlugin(Session session, String pluginId) {
		PluginConfiguration example = new PluginConfiguration();
		example.setId(pluginId);
		// Only one row is requested, the first by id order; with no match the result is null.
		List<PluginConfiguration> found = getPlugins(session, example, 0, 1);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The plugins whose fields equal every non-null field of the example, ordered by id; a
	 * maxResults of 0 or less means all of them.
	 */
	public static List<PluginConfiguration> getPlugins(Session session, PluginConfiguration example, int firstResult,
			int maxResults) {
		// The keys serve as both column and parameter names, and the LinkedHashMap keeps the same
		// order for building the where clause and binding the values.
		Map<String, String> conditions = new LinkedHashMap<String, String>();
		conditions.put("id", example.getId());
		conditions.put("name", example.getName());
		conditions.put("entryfilename", example.getEntryFileName());
		conditions.put("pluginfilemd5", example.getPluginFileMd5());
		conditions.put("pluginfilename", example.getPluginFileName());

		// "1=1" lets each condition be appended with " and "; an example with only the name "x"
		// gives "... where 1=1 and name = :name order by id", and an all-null example returns
		// every row.
		StringBuilder sql = new StringBuilder("select " + COLUMNS + " from pm_plugins where 1=1");
		for (Map.Entry<String, String> condition : conditions.entrySet()) {
			if (condition.getValue() != null) {
				sql.append(" and ").append(condition.getKey()).append(" = :").append(condition.getKey());
			}
		}
		sql.append(" order by id");
		SQLQuery query = session.createSQLQuery(sql.toString());
		// Only the non-null entries are bound, the same ones written into the SQL, so each named
		// parameter gets exactly one value.
		for (Map.Entry<String, String> condition : conditions.entrySet()) {
			if (condition.getValue() != null) {
				query.setParameter(condition.getKey(), condition.getValue());
			}
		}
		// A firstResult of 0 or less reads from the first row.
		if (firstResult > 0) {
			query.setFirstResult(firstResult);
		}
		if (maxResults > 0) {
			query.setMaxResults(maxResults);
		}
		List<PluginConfiguration> plugins = new ArrayList<PluginConfiguration>();
		for (Object row : query.list()) {
			// Each row is an Object[] in COLUMNS order, and each column is cast to String.
			Object[] columns = (Object[]) row;
			PluginConfiguration plugin = new PluginConfiguration();
			plugin.setId((String) columns[0]);
			plugin.setName((String) columns[1]);
			plugin.setEntryFileName((String) columns[2]);
			plugin.setPluginFileMd5((String) columns[3]);
			plugin.setPluginFileName((String) columns[4]);
			plugins.add(plugin);
		}
		return plugins;
	}

	/**
	 * The insert runs in the caller's session and transaction, and nothing is committed here.
	 */
	public static void addPlugin(Session session, PluginConfiguration plugin) {
		SQLQuery query = session.createSQLQuery("insert into pm_plugins (" + COLUMNS
				+ ") values (:id, :name, :entryfilename, :pluginfilemd5, :pluginfilename)");
		query.setParameter("id", plugin.getId());
		query.setParameter("name", plugin.getName());
		query.setParameter("entryfilename", plugin.getEntryFileName());
		query.setParameter("pluginfilemd5", plugin.getPluginFileMd5());
		query.setParameter("pluginfilename", plugin.getPluginFileName());
		query.executeUpdate();
	}

	/** Removes the plugin with the given id; returns whether one was removed. */
	public static boolean deletePlugin(final String pluginId) {
		return inTransaction(new Work<Boolean>() {
			public Boolean run(Session session) {
				// The update count tells whether a row existed, so an unknown id yields false
				// rather than an error.
				return session.createSQLQuery("delete from pm_plugins where id = :id")
						.setParameter("id", pluginId).executeUpdate() > 0;
			}
		});
	}
}
