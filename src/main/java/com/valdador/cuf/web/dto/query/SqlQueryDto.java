package com.valdador.cuf.web.dto.query;

import com.valdador.pwfl.search.sql.SQLBuilder;

/**
 * An SQL query built from its parts, the class its rows are read into, and the page.
 */
public class SqlQueryDto {

	private SQLBuilder query;

	private Class<?> returnType;

	private Integer start;

	private Integer limit;

	public SQLBuilder getQuery() {
		return query;
	}

	public void setQuery(SQLBuilder query) {
		this.query = query;
	}

	public Class<?> getReturnType() {
		return returnType;
	}

	public void setReturnType(Class<?> returnType) {
		this.returnType = returnType;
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
