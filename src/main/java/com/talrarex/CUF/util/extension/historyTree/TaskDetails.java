package com.talrarex.CUF.util.extension.historyTree;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

/**
* Intefejs importu danych dot. historii zadania z systemu do modułu. 
* 
*/
public interface TaskDetails {
	/**
	 * Kept out of Jackson output; details are built only when called with params.
	 */
	@JsonIgnore
	public Map<String,Object> getDetails(Map<String, Object> parmas);
}
