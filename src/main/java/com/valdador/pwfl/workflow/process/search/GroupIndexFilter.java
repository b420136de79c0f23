package com.valdador.pwfl.workflow.process.search;

import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.search.sql.GroupSQLFilter;

/**
 * Index filters joined by one logic operator (AND or OR) that count as one condition.
 */
public class GroupIndexFilter extends GroupSQLFilter implements IndexFilter {

	public GroupIndexFilter(LogicOperator operator) {
		super(operator);
	}

	public void addFilter(IndexFilter filter) {
		super.addFilter(filter);
	}
}
