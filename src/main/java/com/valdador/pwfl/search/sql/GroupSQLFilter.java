package com.valdador.pwfl.search.sql;

import com.valdador.pwfl.search.LogicOperator;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SQLQuery;

/**
 * Filters joined by one logic operator (AND or OR) that count as one condition of the query, e.g.
 * "(name like :sf1) or (city like :sf2)". An empty group holds for every row.
 */
public class GroupSQLFilter implements SQLFilter {

	private final LogicOperator operator;
	private final List<SQLFilter> filters = new ArrayList<SQLFilter>();

	public GroupSQLFilter(LogicOperator operator) {
		this.operator = operator != null ? operator : LogicOperator.AND;
	}

	public void addFilter(SQLFilter filter) {
		filters.add(filter);
	}

	public List<SQLFilter> getFilters() {
		return filters;
	}

	public LogicOperator getOperator() {
		return operator;
	}

	@Override
	public void buildWhere(StringBuilder query) {
		if (filters.isEmpty()) {
			query.append("1=1");
			return;
		}
		SQLQueryBuilder.buildWhere(query, filters, operator);
	}

	@Override
	public void setValues(SQLQuery query) {
		SQLQueryBuilder.setFilterValues(query, filters);
	}
}
