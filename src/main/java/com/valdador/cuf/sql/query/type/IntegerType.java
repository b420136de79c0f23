package com.valdador.cuf.sql.query.type;

import com.valdador.cuf.sql.query.ParamValue;

import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * SQL integer value, read and bound as a Java Integer.
 */
public class IntegerType implements SqlType {

	@Override
	public Type getHibernateType() {
		return StandardBasicTypes.INTEGER;
	}

	@Override
	public void setHibernateParam(SQLQuery sql, ParamValue value) {
		sql.setParameter(value.getName(), value.getValue(), getHibernateType());
	}
}
