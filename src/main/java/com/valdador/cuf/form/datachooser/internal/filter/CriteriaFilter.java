package com.valdador.cuf.form.datachooser.internal.filter;

import org.hibernate.criterion.Junction;

/**
 * Filter for data-choosers. If default filter is not enough, create your own.
 */
public interface CriteriaFilter {
	/**
	 * Add filter to data chooser criteria.
	 * 
	 * @param dc
	 *            junction the filter is added to
	 * @param query
	 *            query string to search
	 * @param parameters
	 *            additional filter parameters, e.g. field to search
	 */
	public void addFilter(Junction dc, String query, Object... parameters);

	/**
	 * Name of this filter type.
	 */
	public String getName();

	/**
	 * Name of group this filter belong to.
	 */
	public String getGroup();
}
