package com.talrarex.CUF.util.extension.historyTree;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;

/**
* Intefejs importu danych dot. historii zadania z systemu do modułu. 
* 
*
* Moduł pobiera tylko informacje o zadaniach, wyświetla je w prostej formie drzewa
* 
*/
public interface TaskTree {
	public String[] getFields();
	public List<TreeColumn> getColumns();
	
	/**
	 * Not serialized by Jackson; fields and columns describe the tree, and rows are fetched
	 * separately.
	 */
	@JsonIgnore
	public List<TreeData> getData(Map<String, Object> params);
}
