package com.talrarex.util.reports.view;

import java.sql.SQLException;

/** Makes the data view of a new report. */
public class ViewFactory {

	/**
	 * A new view over the user's SQL query; SQLException (with message keys separated by ";") when
	 * the query is refused or its columns cannot be read.
	 */
	public View make(String userName, String sqlQuery) throws SQLException {
		return new _SQLView(sqlQuery, userName, -1);
	}
}
