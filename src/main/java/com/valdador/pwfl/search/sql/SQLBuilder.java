package com.valdador.pwfl.search.sql;

import com.valdador.pwfl.search.Sorter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.type.Type;

/**
 * Definition of one native SQL query: the select text, an optional count query, the filters that
 * make up its where clause, its sort keys, the named parameters bound to it and the typed result
 * columns (scalars). Values always reach the database as bound parameters, never in the text.
 */
public class SQLBuilder {

	private String query;
	private String countQuery;
	private final List<SQLFilter> filters = new ArrayList<SQLFilter>();
	private List<Sorter> sorters = new ArrayList<Sorter>();
	private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();
	private final Map<String, Type> scalars = new LinkedHashMap<String, Type>();

	public SQLBuilder() {
	}

	public SQLBuilder(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getCountQuery() {
		return countQuery;
	}

	/**
	 * The count query must return the number of rows under the alias "cnt".
	 */
	public void setCountQuery(String countQuery) {
		this.countQuery = countQuery;
	}

	/**
	 * The filters in the order they were added; the list is live, so a caller may remove one.
	 */
	public List<SQLFilter> getFilters() {
		return filters;
	}

	public void addFilter(SQLFilter filter) {
		filters.add(filter);
	}

	public List<Sorter> getSorters() {
		return sorters;
	}

	public void setSorters(List<Sorter> sorters) {
		this.sorters = sorters != null ? sorters : new ArrayList<Sorter>();
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	/**
	 * Binds a value to the named parameter ":name" of the query (and of the count query).
	 */
	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	public Map<String, Type> getScalars() {
		return scalars;
	}

	/**
	 * Declares a result column and its type; once one is declared, only declared columns are read.
	 */
	public void addScalar(String alias, Type type) {
		scalars.put(alias, type);
	}

	/**
	 * The query with its where clause (when there are filters) and order by (when there are
	 * sorters) appended.
	 */
	public String buildQuery() {
		return buildQuery(query);
	}

	/**
	 * The given query (for example a count query) with this builder's filters and sort keys
	 * appended as in {@link #buildQuery()}.
	 */
	public String buildQuery(String base) {
		StringBuilder sb = new StringBuilder(base);
		if (!filters.isEmpty()) {
			sb.append(" where ");
			SQLQueryBuilder.buildWhere(sb, filters);
		}
		if (sorters != null && !sorters.isEmpty()) {
			sb.append(" order by ");
			SQLQueryBuilder.buildOrder(sb, sorters);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return buildQuery();
	}
}
