package com.talrarex.CUF.util.extension.historyTree;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;

/**
* Intefejs importu danych dot. historii zadania z systemu do modułu. 
* 
*/
public interface HistoryGrid {
	
	/**
	 * Kept out of Jackson output; rows are produced only when called with params.
	 */
	@JsonIgnore
	public List<?> getHistoryData(Map<String, Object> params);
	public String[] getHistoryFields();
	
	public List<TreeColumn> getHistoryColumns();

}
