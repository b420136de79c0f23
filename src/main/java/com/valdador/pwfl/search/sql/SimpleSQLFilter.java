package com.valdador.pwfl.search.sql;

import com.valdador.pwfl.search.FilterOperator;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.hibernate.SQLQuery;

/**
 * One condition of a native SQL query on a column: column (or column expression, as the program
 * gives it), operator (EQ when none is given) and value. The value always reaches the database as named parameters of their own (unique to this
 * filter), never inside the SQL text. BETWEEN takes two bounds (array or list); an open bound
 * makes it a plain LT or GT. IN and NOTIN take an array or a collection; ISNULL and NOTNULL take
 * no value.
 */
public class SimpleSQLFilter implements SQLFilter {

	private static final AtomicLong SEQUENCE = new AtomicLong();

	private final String column;
	private final Object value;
	private final FilterOperator operator;
	private final String parameter = "sf" + SEQUENCE.incrementAndGet();

	public SimpleSQLFilter(String column, Object value) {
		this(column, value, FilterOperator.EQ);
	}

	public SimpleSQLFilter(String column, Object value, FilterOperator operator) {
		this.column = column;
		this.value = value;
		this.operator = operator != null ? operator : FilterOperator.EQ;
	}

	public String getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}

	public FilterOperator getOperator() {
		return operator;
	}

	/** Appends this condition, with its named parameters, to the query. */
	@Override
	public void buildWhere(StringBuilder query) {
		query.append(condition());
	}

	/** Binds this condition's parameters on the query. */
	@Override
	public void setValues(SQLQuery query) {
		switch (effectiveOperator()) {
		case ISNULL:
		case NOTNULL:
			return;
		case IN:
		case NOTIN:
			query.setParameterList(parameter, values());
			return;
		case BETWEEN:
			query.setParameter(parameter + "a", bound(0));
			query.setParameter(parameter + "b", bound(1));
			return;
		default:
			query.setParameter(parameter, singleValue());
		}
	}

	/** The condition's SQL text, e.g. "name = :sf1" or "amount between :sf2a and :sf2b". */
	String condition() {
		switch (effectiveOperator()) {
		case EQ:
			return column + " = :" + parameter;
		case NOTEQ:
			return column + " <> :" + parameter;
		case LIKE:
			return column + " like :" + parameter;
		case LT:
			return column + " < :" + parameter;
		case GT:
			return column + " > :" + parameter;
		case BETWEEN:
			return column + " between :" + parameter + "a and :" + parameter + "b";
		case ISNULL:
			return column + " is null";
		case NOTNULL:
			return column + " is not null";
		case IN:
			return column + " in (:" + parameter + ")";
		case NOTIN:
			return column + " not in (:" + parameter + ")";
		default:
			throw new IllegalStateException("Unknown operator " + operator);
		}
	}

	/** BETWEEN with an open bound counts as LT (no lower bound) or GT (no upper bound). */
	private FilterOperator effectiveOperator() {
		if (operator == FilterOperator.BETWEEN) {
			if (bound(0) == null) {
				return FilterOperator.LT;
			}
			if (bound(1) == null) {
				return FilterOperator.GT;
			}
		}
		return operator;
	}

	/** The value compared with: for a BETWEEN with an open bound, the other bound. */
	private Object singleValue() {
		if (operator == FilterOperator.BETWEEN) {
			return bound(0) != null ? bound(0) : bound(1);
		}
		return value;
	}

	private Object bound(int i) {
		List<?> bounds = asList(value);
		if (bounds.size() != 2) {
			throw new IllegalArgumentException("BETWEEN needs two bounds, got " + value);
		}
		return bounds.get(i);
	}

	private Collection<?> values() {
		List<?> values = asList(value);
		if (values.isEmpty()) {
			throw new IllegalArgumentException(operator + " needs at least one value for " + column);
		}
		return values;
	}

	private static List<?> asList(Object value) {
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		if (value instanceof List) {
			return (List<?>) value;
		}
		if (value instanceof Collection) {
			return new java.util.ArrayList<Object>((Collection<?>) value);
		}
		throw new IllegalArgumentException("A list of values is needed, got " + value);
	}

	@Override
	public String toString() {
		return condition();
	}
}
