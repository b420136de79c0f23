/*
 * Declares how saved advanced-search views are created, either from explicit settings and
 * variables or by importing an Excel sheet.
 */
package com.talrarex.CUF.util.extension.view;

import com.talrarex.database.AdvanceSearchVariableTable;

import java.util.List;

public interface ViewService {
	void addView( String viewName, String description, Boolean groupAccept, Boolean showResults, Boolean showFilterForm, String username, List<AdvanceSearchVariableTable> viewVariables );
	void importFromExcel( String excelPath ) throws Exception;
}
