/*
 * Maps a date/time parameter or result column to Hibernate's TIMESTAMP type, so values keep their
 * time of day.
 */
package com.valdador.cuf.sql.query.type;

import com.valdador.cuf.sql.query.ParamValue;

import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * SQL date/time value, read and bound as a java.util.Date (timestamp).
 */
public class DateType implements SqlType {

	@Override
	public Type getHibernateType() {
		return StandardBasicTypes.TIMESTAMP;
	}

	@Override
	public void setHibernateParam(SQLQuery sql, ParamValue value) {
		// Binds by name with the explicit type, so a null value still gets a typed binding.
		sql.setParameter(value.getName(), value.getValue(), getHibernateType());
	}
}
