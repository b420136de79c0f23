package com.talrarex.database.virtualtables;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The changes that a grid of the virtual-table screens sends (read by Gson): which grid ("tablesGrid",
 * "columnsGrid", "valuesGrid"), the table, the ids of the deleted entries and the fields of the changed ones.
 */
public class ModifiedJSON {
	private String type;
	private String tableId;
	private String[] deleted = new String[0];
	private List<Map<String, String>> modified = new ArrayList<Map<String, String>>();

	public String getType() {
		return type;
	}

	public String getTableId() {
		return tableId;
	}

	public String[] getDeleted() {
		return deleted;
	}

	public List<Map<String, String>> getModified() {
		return modified;
	}
}
