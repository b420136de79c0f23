/*
 * Plain holder of one query parameter: the name is bound to the matching ":name" placeholder, and
 * the SqlType decides how the value is bound.
 */
package com.valdador.cuf.sql.query;

import com.valdador.cuf.sql.query.type.SqlType;

/**
 * A named parameter of a query (":name"), its value and its SQL type.
 */
public class ParamValue {

	private String name;
	private Object value;
	/**
	 * The SqlType whose setHibernateParam binds this object's name and value to an SQLQuery.
	 */
	private SqlType type;

	public ParamValue() {
	}

	public ParamValue(String name, Object value, SqlType type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public SqlType getType() {
		return type;
	}

	public void setType(SqlType type) {
		this.type = type;
	}
}
