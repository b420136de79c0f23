package com.talrarex.util.reports.util;

/** What the request asks of a report's result page: the page, the extra sort column, the export. */
public interface PageProperties {

	/** Where the request comes from: "filter" when the filter form was sent. */
	String sourceType();

	/** The export type code of the result table (displaytag's MediaTypeEnum code), or null. */
	String exportType();

	/** How many rows a page holds; 0 for all rows (an export). */
	int pageSize();

	/** How many rows come before the page. */
	int offset();

	/** The sort order of the clicked column: 1 descending, 2 ascending, 0 none. */
	int addOrderType();

	/** The clicked column of the result table (the row number column is 0), or 0. */
	int addOrderColNr();
}
