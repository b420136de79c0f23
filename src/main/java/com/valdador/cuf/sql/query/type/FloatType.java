package com.valdador.cuf.sql.query.type;

import com.valdador.cuf.sql.query.ParamValue;

import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * SQL float value (FLOAT without a precision is double precision), read and bound as a Java Double:
 * process variables of type Double are of this type.
 */
public class FloatType implements SqlType {

	@Override
	public Type getHibernateType() {
		return StandardBasicTypes.DOUBLE;
	}

	@Override
	public void setHibernateParam(SQLQuery sql, ParamValue value) {
		sql.setParameter(value.getName(), value.getValue(), getHibernateType());
	}
}
