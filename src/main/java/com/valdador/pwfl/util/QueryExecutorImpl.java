/*
 * Spring service that runs Hibernate Criteria queries, raw SQL strings and native queries from an
 * SQLBuilder on the current session. For builder queries, the SQL text comes from buildQuery or
 * getCountQuery. Filter values are then bound through SQLQueryBuilder, named parameters from the
 * builder's map are bound, and scalar types are registered before optional paging.
 * getCurrentSession needs a session bound to a transaction, which the class-level @Transactional
 * supplies when the call goes through the Spring proxy.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLQueryBuilder;

import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class QueryExecutorImpl implements QueryExecutor {
	private static final Logger log = LoggerFactory.getLogger(QueryExecutorImpl.class);

	/**
	 * Filled by autowiring; the setter below also allows manual wiring.
	 */
	@Autowired
	private SessionFactory sf;

	public void setSessionFactory(SessionFactory sf) {
		this.sf = sf;
	}

	@Override
	public Session getSession() {
		return sf.getCurrentSession();
	}

	@Override
	public List findByCriteria(DetachedCriteria dc) {
		return findByCriteria(dc, null, null);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List findByCriteria(DetachedCriteria dc, Integer start, Integer limit) {
		Criteria crit = dc.getExecutableCriteria(getSession());
		// A null start or limit leaves Hibernate's default of starting at the first row with no
		// upper limit.
		if (start != null) {
			crit.setFirstResult(start);
		}
		if (limit != null) {
			crit.setMaxResults(limit);
		}
		return crit.list();

	}

	@Override
	public Object findOne(DetachedCriteria dc) {
		Criteria crit = dc.getExecutableCriteria(getSession());
		// Returns null when there are no rows, and Hibernate throws if more than one row matches.
		return crit.uniqueResult();
	}

	public void executeUpdate(final String query) {
		Session session = getSession();
		session.createSQLQuery(query).executeUpdate();
	}

	public List list(String query) {
		Session session = getSession();
		// Each row becomes a Map from column alias to value.
		return session.createSQLQuery(query).setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP).list();
	}

	@Override
	public List list(SQLQuery sql) {
		return sql.list();
	}

	@Override
	public SQLQuery createSQLQuery(String query) {
		Session session = getSession();
		return session.createSQLQuery(query);
	}

	/**
	 * Binds every map entry as a named parameter, so each key must appear in the query as :key,
	 * and the map must not be null.
	 */
	private void setParameters(SQLQuery sql, Map<String, Object> parameters) {
		for (String alias : parameters.keySet()) {
			sql.setParameter(alias, parameters.get(alias));
		}
	}

	/**
	 * After any addScalar call, Hibernate returns only the listed aliases, each converted to its
	 * given type.
	 */
	private void setScalars(SQLQuery sql, Map<String, Type> scalars) {
		for (String alias : scalars.keySet()) {
			sql.addScalar(alias, scalars.get(alias));
		}
	}

	public void executeUpdate(SQLQuery sql) {
		sql.executeUpdate();
	}

	public void update(Object entity) {
		getSession().update(entity);
	}

	@Override
	public void save(Object entity) {
		getSession().save(entity);
	}

	@Override
	public Long count(SQLBuilder builder) {
		// The count query must expose a column aliased cnt; registering it as LONG makes
		// uniqueResult a Long whatever numeric type the driver returns.
		String countQuery = builder.getCountQuery();
		SQLQuery count = createSQLQuery(countQuery);
		// Filter values and parameters are bound the same way as in createSQLQuery so that the
		// count covers the same rows as the page query.
		SQLQueryBuilder.setFilterValues(count, builder.getFilters());
		setParameters(count, builder.getParameters());

		count.addScalar("cnt", StandardBasicTypes.LONG);
		log.debug("Count: {}", count.getQueryString());
		return (Long) count.uniqueResult();
	}

	@Override
	public SQLQuery createSQLQuery(final SQLBuilder builder) {
		return createSQLQuery(builder, null, null);
	}

	@Override
	public SQLQuery createSQLQuery(final SQLBuilder builder, Integer start, Integer limit) {

		String query = builder.buildQuery();
		log.debug("Zapytanie: " + query);
		SQLQuery sql = getSession().createSQLQuery(query);
		SQLQueryBuilder.setFilterValues(sql, builder.getFilters());
		setParameters(sql, builder.getParameters());
		setScalars(sql, builder.getScalars());
		// Hibernate turns these bounds into dialect-specific paging SQL when the query runs.
		if (start != null)
			sql.setFirstResult(start);
		if (limit != null)
			sql.setMaxResults(limit);

		return sql;
	}

	@Override
	public Query createQuery(String query) {
		Session session = getSession();
		return session.createQuery(query);
	}
}
