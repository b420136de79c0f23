/*
 * Lists the five kinds of report element; ReportElementTable passes TABLE.
 */
package com.talrarex.util.PlusReportGenerator;

public enum ReportElementType {
	
	TABLE,
	PARAGRAPH,
	LIST,
	BARCODE,
	IMAGE;

}
