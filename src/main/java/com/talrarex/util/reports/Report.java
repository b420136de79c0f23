package com.talrarex.util.reports;

import com.talrarex.struts.form.FilterVariableForm;

import java.util.List;

import org.apache.struts.action.DynaActionForm;

/**
 * A report: the query over its data view, the columns it shows and the filter (conditions, order,
 * shown columns) the user set on its result. DBManagement.ReportCreate runs it.
 */
public interface Report {

	/**
	 * The query of the report's rows; a valid column number (counted from 1 on the shown columns)
	 * orders it first by that column, sortOrderType 1 descending, else ascending.
	 */
	String query(int sortOrderType, String sortColumnName);

	/** The query that counts the rows of {@link #query(int, String)}. */
	String countQuery();

	/** "true" when the user may filter the result. */
	String canFilterResult();

	/** The report's name as shown. */
	String name();

	/** "true" when the filter form is shown with the result. */
	String showFormOnResult();

	/** The shown name of a column. */
	String variableViewName(String name);

	/**
	 * Sets the filter (null: keeps the one set before) and applies it to the query; the filter's
	 * columns in their order.
	 */
	FilterVariableForm[] filterVariables(FilterVariableForm[] filter);

	/** The report's description. */
	String description();

	/** The names of the shown columns, in their order. */
	List<String> names();

	/** Stores the report from the form; its id, or -1 when it is not stored. */
	long save(DynaActionForm form);

	/** Fills the form with the report's columns. */
	void fulfill(DynaActionForm form);
}
