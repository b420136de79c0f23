package com.valdador.cuf.sql.query.type;

import com.valdador.cuf.sql.query.ParamValue;

import org.hibernate.SQLQuery;
import org.hibernate.type.Type;

/**
 * Type of a value in a native SQL query: how a parameter of this type is bound, and which
 * Hibernate type a result column of this type is read as.
 */
public interface SqlType {

	/** The Hibernate type a result column is read as; null when the type is only for parameters. */
	Type getHibernateType();

	/** Binds the parameter to the query. */
	void setHibernateParam(SQLQuery sql, ParamValue value);
}
