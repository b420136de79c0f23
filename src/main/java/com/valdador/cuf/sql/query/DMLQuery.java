/*
 * Pairs a native SQL text with an ordered list of parameter values. The list is never null: the
 * field starts empty, and setParameters swaps a null argument for a new empty list.
 */
package com.valdador.cuf.sql.query;

import java.util.ArrayList;
import java.util.List;

/**
 * A native SQL statement and its named parameters, run by a {@link QueryExecutor}.
 */
public class DMLQuery {

	private String query;
	private List<ParamValue> parameters = new ArrayList<ParamValue>();

	public DMLQuery() {
	}

	public DMLQuery(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public List<ParamValue> getParameters() {
		return parameters;
	}

	public void setParameters(List<ParamValue> parameters) {
		this.parameters = parameters != null ? parameters : new ArrayList<ParamValue>();
	}

	/**
	 * Appends in call order to the same list that getParameters returns, so additions made through
	 * either path are seen by both.
	 */
	public void addParameter(ParamValue parameter) {
		parameters.add(parameter);
	}
}
