package com.talrarex.util.virtualtables;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One row of a virtual table: its number (-1 while it is not stored) and its cells by column id.
 * Cells hold the text of their value; the type names the column's type as the value was set.
 */
public class Record {
	private final int row;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final Map<String, String> types = new LinkedHashMap<String, String>();

	public Record() {
		this(-1);
	}

	public Record(int row) {
		this.row = row;
	}

	public int getRow() {
		return row;
	}

	/** The cell of the column, or null when the row has none. */
	public Object getValue(String columnId) {
		return values.get(columnId);
	}

	public void setValue(String columnId, String value, String type) {
		values.put(columnId, value);
		types.put(columnId, type);
	}

	public String getType(String columnId) {
		return types.get(columnId);
	}

	public Map<String, Object> getValues() {
		return Collections.unmodifiableMap(values);
	}

	/** True when no cell holds a non-blank value. */
	public boolean isEmpty() {
		for (Object v : values.values()) {
			if (v != null && v.toString().trim().length() > 0) {
				return false;
			}
		}
		return true;
	}

	public String toJsonString() {
		JSONObject json = new JSONObject();
		json.put("row", row);
		for (Map.Entry<String, Object> e : values.entrySet()) {
			json.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : e.getValue());
		}
		return json.toString();
	}

	@Override
	public String toString() {
		return toJsonString();
	}
}
