/*
 * Runs native SQL described by an SQLBuilder: a base query, filters that become a WHERE clause,
 * sorters that become an ORDER BY, named parameters and scalar column types. The four public find
 * overloads all delegate to one private find and differ in two ways. One is the target type: with
 * no type, rows come back as maps keyed by column alias. The other is whether paging and a total
 * row count are applied. The count comes from the filtered query before ORDER BY is appended, and
 * the page bounds are applied only to the main query.
 */
package com.valdador.pwfl.search.sql;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SQLFinderImpl implements SQLFinder {

	private static final Logger log = LoggerFactory.getLogger(SQLFinderImpl.class);

	@Autowired
	private QueryExecutor qe;

	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> find(SQLBuilder builder) {
		return (List<Map<String, Object>>) find(builder, null, (Integer) null, (Integer) null, false);
	}

	@SuppressWarnings("unchecked")
	public CountedResult<Map<String, Object>> find(SQLBuilder builder, Integer start, Integer limit) {
		// The total in the CountedResult does not depend on the page. For example, with 250
		// matching rows, start 100 and limit 50, the list holds 50 rows and the count is 250.
		return (CountedResult<Map<String, Object>>) find(builder, null, start, limit, true);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> find(SQLBuilder builder, Class<T> type) {
		return (List<T>) find(builder, type, (Integer) null, (Integer) null, false);
	}

	@SuppressWarnings("unchecked")
	public <T> CountedResult<T> find(SQLBuilder builder, Class<T> type, Integer start, Integer limit) {
		return (CountedResult<T>) find(builder, type, start, limit, true);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Object find(SQLBuilder builder, Class<?> type, Integer start, Integer limit, boolean cnt) {
		StringBuilder query = new StringBuilder(builder.getQuery());
		buildFilters(query, builder.getFilters());
		Long count = null;
		if (cnt) {
			count = getCount(query, builder);
		}
		buildOrder(query, builder.getSorters());
		log.debug("Wygenerowane zapytanie: {}", query);
		SQLQuery sql = qe.createSQLQuery(query.toString());

		SQLQueryBuilder.setFilterValues(sql, builder.getFilters());
		setParameters(sql, builder.getParameters());
		setScalars(sql, builder.getScalars());
		// Without a target type rows are returned as alias-keyed maps
		if (type != null) {
			sql.setResultTransformer(new AliasTransformer(type));
		} else {
			sql.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		}
		// A null start or limit leaves that bound unset, so the query returns from the first row
		// or returns all rows.
		if (start != null) {
			sql.setFirstResult(start);
		}
		if (limit != null) {
			sql.setMaxResults(limit);
		}
		List<?> list = sql.list();
		if (cnt) {
			return getCountedResult(list, count, type);
		} else {
			return list;
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private <T> CountedResult<T> getCountedResult(List list, Long count, Class<T> type) {
		return new CountedResult<T>(count, (List<T>) list);
	}

	private Long getCount(StringBuilder query, SQLBuilder builder) {
		String countQuery = new String(query);
		// The filtered query is wrapped as a derived table; for example, "select a from t where x
		// = :p" becomes "select count(*) as cnt from (select a from t where x = :p) as data".
		SQLQuery count = qe.createSQLQuery("select count(*) as cnt from (" + countQuery + ") as data ");
		SQLQueryBuilder.setFilterValues(count, builder.getFilters());
		setParameters(count, builder.getParameters());
		// Declaring cnt as LONG is what lets uniqueResult be cast to Long.
		count.addScalar("cnt", StandardBasicTypes.LONG);
		return (Long) count.uniqueResult();
	}

	/**
	 * Iterates keySet directly, so the builder must supply a non-null parameter map (an empty one
	 * binds nothing).
	 */
	private void setParameters(SQLQuery sql, Map<String, Object> parameters) {
		for (String alias : parameters.keySet()) {
			sql.setParameter(alias, parameters.get(alias));
		}
	}

	private void buildOrder(StringBuilder query, List<Sorter> sorters) {
		// " order by " is added only when there are sorters; SQLQueryBuilder.buildOrder writes the
		// sort terms after it.
		if (sorters != null && !sorters.isEmpty()) {
			query.append(" order by ");
		}
		SQLQueryBuilder.buildOrder(query, sorters);
	}

	private void buildFilters(StringBuilder query, List<SQLFilter> filters) {
		// " where " is added only when there are filters; SQLQueryBuilder.buildWhere writes the
		// conditions after it.
		if (filters != null && !filters.isEmpty()) {
			query.append(" where ");
		}
		SQLQueryBuilder.buildWhere(query, filters);
	}

	/**
	 * Each alias is registered with its Hibernate type, so only these columns are read, with these
	 * types. A null scalars map is not handled here.
	 */
	private void setScalars(SQLQuery sql, Map<String, Type> scalars) {
		for (String alias : scalars.keySet()) {
			sql.addScalar(alias, scalars.get(alias));
		}
	}

}
