package com.valdador.pwfl.util;

/**
 * Hands out the program's shared components (Spring beans) to code that is not a bean itself.
 */
public class ComponentFactory {

	public static QueryExecutor getQueryExecutor() {
		return SpringContext.getBean(QueryExecutor.class);
	}
}
