package com.valdador.pwfl.search;

/**
 * Comparison of a filter between a property (column) and its value. BETWEEN takes a two-element
 * value (array or collection), IN and NOTIN a collection or array, ISNULL and NOTNULL no value.
 */
public enum FilterOperator {
	EQ, NOTEQ, LIKE, LT, GT, BETWEEN, ISNULL, NOTNULL, IN, NOTIN
}
