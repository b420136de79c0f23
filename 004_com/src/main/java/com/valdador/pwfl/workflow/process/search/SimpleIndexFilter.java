package com.valdador.pwfl.workflow.process.search;

import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.sql.SimpleSQLFilter;

/**
 * One process index (a column of the process index table "idx", named by the index id, or the
 * table's own processid) compared with a value; EQ when no operator is given.
 */
public class SimpleIndexFilter extends SimpleSQLFilter implements IndexFilter {

	public static final String TABLE_ALIAS = "idx";

	public SimpleIndexFilter(String indexId, Object value) {
		this(indexId, value, FilterOperator.EQ);
	}

	public SimpleIndexFilter(String indexId, Object value, FilterOperator operator) {
		super(TABLE_ALIAS + "." + indexId, value, operator);
	}
}
