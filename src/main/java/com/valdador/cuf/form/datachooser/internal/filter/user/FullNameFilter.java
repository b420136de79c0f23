/*
 * Filter that adds a case-insensitive anywhere-match of the query against firstName and lastName,
 * taken in that order; CriteriaFilterHolder keys it as user.fullName from its group and name.
 */
package com.valdador.cuf.form.datachooser.internal.filter.user;

import com.valdador.cuf.form.datachooser.internal.filter.CriteriaFilter;
import com.valdador.cuf.hibernate.support.ConcatenableIlikeCriterion;

import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;

public class FullNameFilter implements CriteriaFilter {

	@Override
	public void addFilter(Junction dc, String query, Object... parameters) {
		// Field order matters here: ReverseNameFilter passes the same two fields as lastName then
		// firstName, so the two filters differ only in this order.
		dc.add(ConcatenableIlikeCriterion.ilike(query, MatchMode.ANYWHERE, "firstName", "lastName"));

	}

	@Override
	public String getName() {
		return "fullName";
	}

	@Override
	public String getGroup() {
		return "user";
	}

}
