/*
 * Filter that adds a case-insensitive anywhere-match of the query against lastName then firstName,
 * registered in CriteriaFilterHolder as user.reverseName.
 */
package com.valdador.cuf.form.datachooser.internal.filter.user;

import com.valdador.cuf.form.datachooser.internal.filter.CriteriaFilter;
import com.valdador.cuf.hibernate.support.ConcatenableIlikeCriterion;

import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;

public class ReverseNameFilter implements CriteriaFilter {

	@Override
	public void addFilter(Junction dc, String query, Object... parameters) {
		// The extra parameters are ignored; the fields are fixed.
		dc.add(ConcatenableIlikeCriterion.ilike(query, MatchMode.ANYWHERE, "lastName", "firstName"));
	}

	@Override
	public String getName() {
		return "reverseName";
	}

	@Override
	public String getGroup() {
		return "user";
	}

}
