package com.valdador.pwfl.workflow.process.search;

import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.sql.SimpleSQLFilter;

/**
 * A condition on one index column of a process type's index table: index id, operator (EQ when
 * none is given) and value.
 */
public class SimpleIndexFilter extends SimpleSQLFilter implements IndexFilter {

	public SimpleIndexFilter(String indexId, Object value) {
		super(indexId, value);
	}

	public SimpleIndexFilter(String indexId, Object value, FilterOperator operator) {
		super(indexId, value, operator);
	}
}
