package com.valdador.pwfl.search.sql;

import org.hibernate.SQLQuery;

/**
 * One condition of the where clause of a native SQL query. It writes its SQL text with named
 * parameters of its own into the query, and binds their values on the query made from that text.
 */
public interface SQLFilter {

	/** Appends this condition (without "where" or a joining and/or) to the query text. */
	void buildWhere(StringBuilder query);

	/** Binds the values of the parameters that {@link #buildWhere(StringBuilder)} wrote. */
	void setValues(SQLQuery query);
}
