package com.valdador.pwfl.search;

import java.util.List;

import org.springframework.stereotype.Component;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;

/** The stored definitions of the advanced process search views. */
@Component
public class AdvanceProcessSearchDBHelper {

	/** The variables of the view, in the order they were added. */
	public List<AdvanceSearchVariableTable> getSearchVariablesForView(Long viewId) {
		return new DBManagement().GetAllAdvanceSearchVariableInView(String.valueOf(viewId));
	}
}
