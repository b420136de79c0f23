package com.valdador.pwfl.search.hibernate;

import org.hibernate.criterion.Criterion;

/**
 * One condition of a search, given to the finder as a Hibernate criterion.
 */
public interface HibernateFilter {

	/** A new criterion on each call, so the filter serves both the data and the count query. */
	Criterion buildCriterion();
}
