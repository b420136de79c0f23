package com.valdador.pwfl.search;

/**
 * Direction of one sort key: ascending or descending.
 */
public enum SortDirection {
	ASC, DESC
}
