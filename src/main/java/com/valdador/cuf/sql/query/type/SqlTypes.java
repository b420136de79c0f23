/*
 * Ready-made SqlType constants for native queries. Each scalar constant wraps one Hibernate basic
 * type and binds its parameter with that type. COLLECTION instead expands a collection into a
 * parameter list and has no result type.
 */
package com.valdador.cuf.sql.query.type;

import com.valdador.cuf.sql.query.ParamValue;

import java.util.Collection;

import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * The SQL types that queries use. A COLLECTION parameter is bound as a list (for "in (:name)").
 */
public final class SqlTypes {

	/**
	 * Shared singletons: Basic holds only a final type, so one instance can serve every query.
	 */
	public static final SqlType STRING = new Basic(StandardBasicTypes.STRING);
	public static final SqlType INTEGER = new Basic(StandardBasicTypes.INTEGER);
	public static final SqlType LONG = new Basic(StandardBasicTypes.LONG);
	public static final SqlType DOUBLE = new Basic(StandardBasicTypes.DOUBLE);
	public static final SqlType BIG_DECIMAL = new Basic(StandardBasicTypes.BIG_DECIMAL);
	public static final SqlType BOOLEAN = new Basic(StandardBasicTypes.BOOLEAN);
	/**
	 * DATE uses TIMESTAMP, so the time part of a date is kept both when binding and when reading.
	 */
	public static final SqlType DATE = new Basic(StandardBasicTypes.TIMESTAMP);
	public static final SqlType COLLECTION = new CollectionType();

	private SqlTypes() {
	}

	/** A single value of one Hibernate type. */
	static final class Basic implements SqlType {
		private final Type type;

		Basic(Type type) {
			this.type = type;
		}

		@Override
		public Type getHibernateType() {
			return type;
		}

		@Override
		public void setHibernateParam(SQLQuery sql, ParamValue value) {
			sql.setParameter(value.getName(), value.getValue(), type);
		}
	}

	/** A collection of values bound as a parameter list. */
	static final class CollectionType implements SqlType {
		@Override
		public Type getHibernateType() {
			// Null because a collection cannot be read as a single result column; this type only
			// serves parameters.
			return null;
		}

		@Override
		public void setHibernateParam(SQLQuery sql, ParamValue value) {
			// The value must be a Collection; any other object fails here with a
			// ClassCastException.
			Collection<?> values = (Collection<?>) value.getValue();
			// An empty list would expand to "in ()", which is not valid SQL, so null and empty are
			// refused before binding. For example, ids=[] fails with the parameter name in the
			// message.
			if (values == null || values.isEmpty()) {
				throw new IllegalArgumentException("Collection can't be empty for parameter: " + value.getName());
			}
			sql.setParameterList(value.getName(), values);
		}
	}
}
