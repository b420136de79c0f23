/*
 * Holds the filters, sort order and paging bounds of one query as a plain mutable bean. Nothing
 * here runs the query or checks the values.
 */
package com.valdador.cuf.search.custom;

import com.valdador.pwfl.search.SimpleFilter;
import com.valdador.pwfl.search.Sorter;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters, sort order and page of a query to a simple data finder.
 */
public class SimpleQueryDefinition {

	/**
	 * Starts as an empty mutable list, so callers can add filters through the getter without
	 * calling the setter. setFilters replaces the list with whatever it is given, null included.
	 */
	private List<SimpleFilter> filters = new ArrayList<SimpleFilter>();

	private List<Sorter> sorters = new ArrayList<Sorter>();

	/**
	 * Null until set. No range is checked here.
	 */
	private Integer start;

	private Integer limit;

	public List<SimpleFilter> getFilters() {
		return filters;
	}

	public void setFilters(List<SimpleFilter> filters) {
		this.filters = filters;
	}

	public List<Sorter> getSorters() {
		return sorters;
	}

	public void setSorters(List<Sorter> sorters) {
		this.sorters = sorters;
	}

	public Integer getStart() {
		return start;
	}

	public void setStart(Integer start) {
		this.start = start;
	}

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}
}
