package com.valdador.pwfl.search.results;

/**
 * Kind of a column of the advanced process search results; plain process variables are NORMAL.
 */
public enum AdvanceSearchVariableType {
	NORMAL
}
