package com.valdador.pwfl.util;

import com.valdador.pwfl.search.sql.SQLBuilder;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;

/**
 * Runs queries on the current Hibernate session: criteria, HQL and native SQL (plain or built by
 * an {@link SQLBuilder}).
 */
@SuppressWarnings("rawtypes")
public interface QueryExecutor {

	Session getSession();

	List findByCriteria(DetachedCriteria dc);

	List findByCriteria(DetachedCriteria dc, Integer start, Integer limit);

	Object findOne(DetachedCriteria dc);

	void executeUpdate(String query);

	void executeUpdate(SQLQuery sql);

	List list(String query);

	List list(SQLQuery sql);

	SQLQuery createSQLQuery(String query);

	SQLQuery createSQLQuery(SQLBuilder builder);

	SQLQuery createSQLQuery(SQLBuilder builder, Integer start, Integer limit);

	Query createQuery(String query);

	void update(Object entity);

	void save(Object entity);

	Long count(SQLBuilder builder);
}
