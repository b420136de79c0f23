/*
 * Default filter that adds a case-insensitive match of the query anywhere in one field;
 * CriteriaFilterHolder stores it under the key standard.ilike and falls back to it for unknown
 * names.
 */
package com.valdador.cuf.form.datachooser.internal.filter;

import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

public class ILikeFieldFilter implements CriteriaFilter {

	@Override
	public void addFilter(Junction dc, String query, Object... parameters) {
		// The field name is the first extra parameter, so calling with no parameters throws
		// ArrayIndexOutOfBoundsException.
		dc.add(Restrictions.ilike(parameters[0].toString(), query, MatchMode.ANYWHERE));
	}

	@Override
	public String getName() {
		return "ilike";
	}

	@Override
	public String getGroup() {
		return "standard";
	}

}
