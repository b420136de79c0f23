package com.valdador.pwfl.search.sql;

import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;

import java.util.List;

import org.hibernate.SQLQuery;

/**
 * Writes the where and order by parts of a native SQL query from filters and sort keys, and binds
 * the filters' values on the query. The callers append the "where" and "order by" keywords.
 */
public final class SQLQueryBuilder {

	private SQLQueryBuilder() {
	}

	/** Appends the filters' conditions joined by "and"; nothing for a null or empty list. */
	public static void buildWhere(StringBuilder query, List<? extends SQLFilter> filters) {
		buildWhere(query, filters, LogicOperator.AND);
	}

	/**
	 * Appends the filters' conditions joined by the operator, each in parentheses so that a group
	 * of conditions keeps its own meaning.
	 */
	public static void buildWhere(StringBuilder query, List<? extends SQLFilter> filters, LogicOperator operator) {
		if (filters == null) {
			return;
		}
		String join = operator == LogicOperator.OR ? " or " : " and ";
		boolean first = true;
		for (SQLFilter filter : filters) {
			if (!first) {
				query.append(join);
			}
			query.append('(');
			filter.buildWhere(query);
			query.append(')');
			first = false;
		}
	}

	/** Appends "property direction" for each sorter, separated by commas. */
	public static void buildOrder(StringBuilder query, List<Sorter> sorters) {
		if (sorters == null) {
			return;
		}
		boolean first = true;
		for (Sorter sorter : sorters) {
			if (!first) {
				query.append(", ");
			}
			query.append(sorter.getProperty());
			query.append(sorter.getDirection() == SortDirection.DESC ? " desc" : " asc");
			first = false;
		}
	}

	/** Binds every filter's values on the query. */
	public static void setFilterValues(SQLQuery query, List<? extends SQLFilter> filters) {
		if (filters == null) {
			return;
		}
		for (SQLFilter filter : filters) {
			filter.setValues(query);
		}
	}
}
