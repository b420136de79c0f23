/*
 * Runs native SQL queries and updates through Hibernate and returns rows as maps from column alias
 * to value. Each public method without a Session gets the current session, begins a transaction,
 * delegates to its overload that takes a Session, commits, and on failure rolls back, logs and
 * rethrows before closing the session. The Session overloads run inside whatever transaction the
 * caller has already opened. The paged list runs the data query and then the count query, binding
 * the same parameters to both. The session factory comes from HibernateUtil unless one is set
 * first.
 */
package com.valdador.cuf.hibernate;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.cuf.sql.query.DMLQuery;
import com.valdador.cuf.sql.query.ParamValue;
import com.valdador.cuf.sql.query.QueryExecutor;
import com.valdador.cuf.sql.query.SelectQuery;
import com.valdador.cuf.sql.query.exception.NoCountQueryDefined;
import com.valdador.cuf.sql.query.type.SqlType;
import com.valdador.pwfl.search.CountedResult;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class HibernateQueryExecutor implements QueryExecutor {

	@Override
	public int executeUpdate(DMLQuery query) {
		Session hs = null;
		Transaction tx = null;
		try {
			hs = getSessionFactory().getCurrentSession();
			tx = hs.beginTransaction();
			int result = executeUpdate(query, hs);
			tx.commit();
			return result;
		} catch (Exception e) {
			// Rollback happens only when the transaction was actually begun and is still active;
			// checked exceptions are wrapped in RuntimeException so callers see only unchecked
			// ones.
			if (tx != null && tx.isActive())
				tx.rollback();
			log.error(e, e);
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new RuntimeException(e);
		} finally {
			// Closing here ends the current session on both the success and the failure path.
			if (hs != null && hs.isOpen())
				hs.close();
		}
	}

	public int executeUpdate(DMLQuery query, Session hs) {
		SQLQuery sql = hs.createSQLQuery(query.getQuery());
		setParameters(sql, query.getParameters());
		return sql.executeUpdate();
	}

	@Override
	public List<Map<String, Object>> list(SelectQuery query) {
		Session hs = null;
		Transaction tx = null;
		try {
			hs = getSessionFactory().getCurrentSession();
			tx = hs.beginTransaction();
			List<Map<String, Object>> result = list(query, hs);
			tx.commit();
			return result;
		} catch (Exception e) {
			if (tx != null && tx.isActive())
				tx.rollback();
			log.error(e, e);
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new RuntimeException(e);
		} finally {
			if (hs != null && hs.isOpen())
				hs.close();
		}
	}

	public List<Map<String, Object>> list(SelectQuery query, Session hs) {
		// Null start and limit mean no offset and no row cap, so every matching row is returned.
		return listWithLimit(query, null, null, hs);
	}

	@Override
	public CountedResult<Map<String, Object>> list(SelectQuery query, Integer start, Integer limit) {
		Session hs = null;
		Transaction tx = null;
		try {
			hs = getSessionFactory().getCurrentSession();
			tx = hs.beginTransaction();
			CountedResult<Map<String, Object>> result = list(query, start, limit, hs);
			tx.commit();
			return result;
		} catch (Exception e) {
			if (tx != null && tx.isActive())
				tx.rollback();
			log.error(e, e);
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new RuntimeException(e);
		} finally {
			if (hs != null && hs.isOpen())
				hs.close();
		}
	}

	public CountedResult<Map<String, Object>> list(SelectQuery query, Integer start, Integer limit, Session hs) {
		List<Map<String, Object>> data = listWithLimit(query, start, limit, hs);
		// The total counts all matching rows and is not affected by start or limit: with start 20
		// and limit 10 the data holds at most 10 rows while the total may be 500.
		Long total = getTotal(query, hs);
		return new CountedResult<Map<String, Object>>(total, data);
	}

	/**
	 * Get count of all records that should be returned
	 */
	private Long getTotal(SelectQuery query, Session hs) {
		// A paged list therefore needs a count query; without one it throws NoCountQueryDefined
		// after the data query has already run.
		if (StringUtils.isBlank(query.getCountQuery()))
			throw new NoCountQueryDefined();
		SQLQuery sql = hs.createSQLQuery(query.getCountQuery());
		setParameters(sql, query.getParameters());
		// Converting through toString accepts whatever numeric type the driver returns, such as a
		// BigInteger 42 becoming "42" and then 42L.
		return Long.valueOf(sql.uniqueResult().toString());
	}

	/**
	 * Get records limited by given start and limit params
	 */
	private List<Map<String, Object>> listWithLimit(SelectQuery query, Integer start, Integer limit, Session hs) {
		SQLQuery sql = hs.createSQLQuery(query.getQuery());
		setParameters(sql, query.getParameters());
		setScalars(sql, query.getScalars());
		if (start != null)
			sql.setFirstResult(start);
		if (limit != null)
			sql.setMaxResults(limit);
		// Each row becomes a Map keyed by column alias.
		sql.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> result = sql.list();
		return result;
	}

	/**
	 * Add parameters to given query
	 */
	private void setParameters(SQLQuery sql, List<ParamValue> parameters) {
		for (ParamValue param : parameters) {
			// Each parameter's type binds its own value to the query.
			param.getType().setHibernateParam(sql, param);
		}
	}

	/**
	 * Set scalars of fields to return from query
	 */
	private void setScalars(SQLQuery sql, Map<String, SqlType> scalars) {
		for (String key : scalars.keySet()) {
			sql.addScalar(key, scalars.get(key).getHibernateType());
		}
	}

	public SessionFactory getSessionFactory() {
		// Lazy lookup, so setSessionFactory must be called before the first query for an injected
		// factory to be used.
		if (sessionFactory == null) {
			sessionFactory = HibernateUtil.getSessionFactory();
		}
		return sessionFactory;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	private static final Logger log = Logger.getLogger(HibernateQueryExecutor.class);
	private SessionFactory sessionFactory;

}
