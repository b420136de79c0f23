package com.valdador.cuf.search.hibernate;

import com.valdador.pwfl.search.FilterOperator;

import org.hibernate.criterion.Criterion;

/**
 * One condition of a Hibernate query: a property of the entity (or of an alias), a comparison
 * and the value compared with, e.g. {"property":"name","operator":"LIKE","value":"Fak%"}.
 */
public class SimpleHibernateFilter implements HibernateFilter {

	private String property;

	private FilterOperator operator = FilterOperator.EQ;

	private Object value;

	public SimpleHibernateFilter() {
	}

	public SimpleHibernateFilter(String property, FilterOperator operator, Object value) {
		this.property = property;
		this.operator = operator;
		this.value = value;
	}

	@Override
	public Criterion buildCriterion() {
		return RestrictionBuilder.buildRestriction(property, value, operator);
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public FilterOperator getOperator() {
		return operator;
	}

	public void setOperator(FilterOperator operator) {
		this.operator = operator;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
