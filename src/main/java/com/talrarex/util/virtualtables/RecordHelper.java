package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Column;

import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.json.JSONObject;

/**
 * The rows of one virtual table for the values screen and the import: after {@link #load()} it knows the table's
 * columns, writes their Ext grid description and stores records in the caller's session.
 */
public class RecordHelper {
	private static final Logger log = Logger.getLogger(RecordHelper.class);

	private final String tableId;
	private ArrayList<Column> columns = new ArrayList<Column>();

	public RecordHelper(String tableId) {
		this.tableId = tableId;
	}

	/** Reads the table's columns. */
	public void load() {
		columns = VColumn.getColumns(tableId);
	}

	/** The columns of the grid's column model, comma-separated; a Boolean column is its check column plugin. */
	public String getJsonColumnsForColumnModel() {
		StringBuilder sb = new StringBuilder();
		for (Column column : columns) {
			if (sb.length() > 0) {
				sb.append(",\n");
			}
			String typeId = column.getType().getId();
			if (typeId.contains("Boolean")) {
				sb.append("checkcolumn_").append(column.getId());
				continue;
			}
			String header = column.getName() == null || column.getName().isEmpty() ? column.getId() : column.getName();
			sb.append("{header : ").append(JSONObject.quote(header)).append(", dataIndex : ").append(JSONObject.quote(column.getId()));
			if (typeId.contains("Integer") || typeId.contains("Double")) {
				sb.append(", editor : new Ext.form.NumberField({allowDecimals : ").append(typeId.contains("Double")).append("})");
			} else if (typeId.contains("Date")) {
				sb.append(", editor : new Ext.form.DateField({format : 'Y-m-d'}), renderer : Ext.util.Format.dateRenderer('Y-m-d')");
			} else {
				sb.append(", editor : new Ext.form.TextField()");
			}
			sb.append("}");
		}
		return sb.toString();
	}

	/** The fields of the grid's data store: the row number 'id', then one field a column, typed by the column's type. */
	public String getJsonFieldsForDataStore() {
		StringBuilder sb = new StringBuilder("{name : 'id', type : 'int'}");
		for (Column column : columns) {
			String typeId = column.getType().getId();
			String type = typeId.contains("Boolean") ? "boolean" : typeId.contains("Integer") ? "int"
					: typeId.contains("Double") ? "float" : typeId.contains("Date") ? "date', dateFormat : 'Y-m-d" : "string";
			sb.append(", {name : ").append(JSONObject.quote(column.getId())).append(", type : '").append(type).append("'}");
		}
		return sb.toString();
	}

	/** Stores the record's cells of the table's columns as row rowNo, in the session's transaction. */
	public void saveRecord(Session session, int rowNo, Record record, String userId) {
		log.debug("user " + userId + " stores row " + rowNo + " of the virtual table " + tableId);
		for (Column column : columns) {
			Map<String, Object> values = record.getValues();
			if (!values.containsKey(column.getId())) {
				continue;
			}
			Object value = values.get(column.getId());
			session.createSQLQuery("insert into vt_values (table_id, row_no, column_id, value) values (?, ?, ?, ?) "
					+ "on conflict (table_id, row_no, column_id) do update set value = excluded.value")
					.setParameter(0, tableId).setParameter(1, rowNo).setParameter(2, column.getId())
					.setParameter(3, value == null ? null : value.toString(), org.hibernate.type.StringType.INSTANCE)
					.executeUpdate();
		}
	}
}
