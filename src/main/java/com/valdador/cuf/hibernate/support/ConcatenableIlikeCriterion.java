/*
 * A Hibernate Criteria restriction that joins several property columns with a space and matches
 * the lowercased result against the lowercased value with like. toSqlString writes the fragment
 * with exactly one ? placeholder, and getTypedValues supplies its single bound value, so the two
 * must stay in step.
 */
package com.valdador.cuf.hibernate.support;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.dialect.function.SQLFunction;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.TypedValue;
import org.hibernate.type.StringType;

/**
 * A case-insensitive like on several properties joined with a space, e.g. first and last name:
 * {@code ilike("kowalski jan", MatchMode.ANYWHERE, "lastName", "firstName")} matches the user
 * Jan Kowalski.
 */
public class ConcatenableIlikeCriterion implements Criterion {

	private static final long serialVersionUID = 1L;

	private final String value;

	private final MatchMode matchMode;

	private final String[] properties;

	protected ConcatenableIlikeCriterion(String value, MatchMode matchMode, String... properties) {
		this.value = value;
		this.matchMode = matchMode;
		this.properties = properties;
	}

	public static Criterion ilike(String value, MatchMode matchMode, String... properties) {
		return new ConcatenableIlikeCriterion(value, matchMode, properties);
	}

	@Override
	public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
		SessionFactoryImplementor factory = criteriaQuery.getFactory();
		List<String> args = new ArrayList<String>();
		for (int i = 0; i < properties.length; i++) {
			if (i > 0) {
				// A space literal goes between arguments, e.g. lastName and firstName give
				// [coalesce(last, ''), ' ', coalesce(first, '')].
				args.add("' '");
			}
			// coalesce stops a null column from making the whole concatenation null, so a user
			// with no first name still matches on last name; only the first column of each
			// property is used.
			args.add("coalesce(" + criteriaQuery.getColumnsUsingProjection(criteria, properties[i])[0] + ", '')");
		}
		String joined;
		// The dialect's registered concat function is used when there is one; otherwise the
		// arguments are joined with the SQL || operator.
		SQLFunction concat = factory.getSqlFunctionRegistry().findSQLFunction("concat");
		if (concat != null) {
			joined = concat.render(StringType.INSTANCE, args, factory);
		} else {
			joined = String.join(" || ", args);
		}
		return "lower(" + joined + ") like ?";
	}

	@Override
	public TypedValue[] getTypedValues(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
		// The value is lowercased to match lower() in the SQL; e.g. "Kowalski Jan" with ANYWHERE
		// binds "%kowalski jan%".
		return new TypedValue[] { new TypedValue(StringType.INSTANCE, matchMode.toMatchString(value.toLowerCase())) };
	}

	@Override
	public String toString() {
		return String.join("||' '||", properties) + " ilike " + matchMode.toMatchString(value);
	}
}
