package com.talrarex.CUF.util.extension.historyTree;

import java.util.HashMap;
import java.util.Map;

/**
 * One node of a task tree: its id, the id of its parent node (blank for a root node) and the
 * values shown in its columns.
 */
public class TreeData {

	private String id;

	private String parentId;

	private Map<String, Object> data = new HashMap<String, Object>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}
}
