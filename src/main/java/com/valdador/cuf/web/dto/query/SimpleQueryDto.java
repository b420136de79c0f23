package com.valdador.cuf.web.dto.query;

import com.valdador.cuf.search.custom.SimpleQueryDefinition;

import java.util.HashMap;
import java.util.Map;

/**
 * A query to the simple data finder of that class name, with the parameters a parameterized
 * finder takes.
 */
public class SimpleQueryDto {

	private String className;

	private SimpleQueryDefinition query = new SimpleQueryDefinition();

	private Map<String, Object> parameters = new HashMap<String, Object>();

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public SimpleQueryDefinition getQuery() {
		return query;
	}

	public void setQuery(SimpleQueryDefinition query) {
		this.query = query;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}
}
