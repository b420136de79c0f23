package com.valdador.cuf.search.hibernate;

import com.valdador.pwfl.search.Sorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A query for entities of one type (in JSON its class name): conditions that all must hold,
 * aliases of associations (path to alias name) the conditions may use, associations fetched
 * with the entity (joins), sort order, the page (start, limit), and whether repeated entities
 * are dropped (distinct).
 */
public class HibernateQueryDefinition {

	private Class<?> type;

	private List<HibernateFilter> filters = new ArrayList<HibernateFilter>();

	private Map<String, String> aliases = new HashMap<String, String>();

	private List<String> joins = new ArrayList<String>();

	private List<Sorter> sorters = new ArrayList<Sorter>();

	private Integer start;

	private Integer limit;

	private boolean distinct;

	public Class<?> getType() {
		return type;
	}

	public void setType(Class<?> type) {
		this.type = type;
	}

	public List<HibernateFilter> getFilters() {
		return filters;
	}

	public void setFilters(List<HibernateFilter> filters) {
		this.filters = filters == null ? new ArrayList<HibernateFilter>() : filters;
	}

	public Map<String, String> getAliases() {
		return aliases;
	}

	public void setAliases(Map<String, String> aliases) {
		this.aliases = aliases == null ? new HashMap<String, String>() : aliases;
	}

	public List<String> getJoins() {
		return joins;
	}

	public void setJoins(List<String> joins) {
		this.joins = joins == null ? new ArrayList<String>() : joins;
	}

	public List<Sorter> getSorters() {
		return sorters;
	}

	public void setSorters(List<Sorter> sorters) {
		this.sorters = sorters == null ? new ArrayList<Sorter>() : sorters;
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

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}
}
