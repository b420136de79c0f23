/*
 * One sort key for a query; SQLQueryBuilder.buildOrder writes it as "property asc" or "property
 * desc".
 */
package com.valdador.pwfl.search;

import java.io.Serializable;

/**
 * One sort key: the property (or column) to sort by, and its direction.
 */
public class Sorter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String property;
	/**
	 * Ascending by default. A null direction, which the constructor or setter allows, is still
	 * written as asc.
	 */
	private SortDirection direction = SortDirection.ASC;

	public Sorter() {
	}

	public Sorter(String property, SortDirection direction) {
		this.property = property;
		this.direction = direction;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public SortDirection getDirection() {
		return direction;
	}

	public void setDirection(SortDirection direction) {
		this.direction = direction;
	}

	@Override
	public String toString() {
		return property + " " + direction;
	}
}
