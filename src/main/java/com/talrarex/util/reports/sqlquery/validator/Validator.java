package com.talrarex.util.reports.sqlquery.validator;

/**
 * Checks the SQL query of a report view before the program runs it, and maps the database's type
 * names of its columns to the report's types (STRING, INTEGER, FLOAT, DATE).
 */
public interface Validator {

	/**
	 * The query as it is to be run; throws when it is not one plain reading query.
	 */
	String validate(String query) throws Exception;

	/** The report type of a column of that database type; throws for a type it does not know. */
	String getType(String dbType) throws Exception;
}
