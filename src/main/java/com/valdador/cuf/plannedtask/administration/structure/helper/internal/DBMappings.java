/*
 * Maps import fields to source column names, keeping the column order, the field-to-column map and
 * its reverse in step. The constructor builds the defaults, and setColumnNames renames columns by
 * slot while each field stays tied to its slot.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper.internal;

import com.valdador.cuf.plannedtask.administration.helper.StructureMappings;

import java.util.HashMap;
import java.util.Map;

public class DBMappings implements StructureMappings {

	private String[] columnNames;
	private Map<String, String> columnMappings;
	private Map<String, String> reverseColumnMappings;

	public void setColumnNames(String[] columnNames) {
		// Renaming is positional, so the new names must match the current column count.
		if (this.columnNames.length != columnNames.length) {
			throw new IllegalArgumentException("Nieprawidałowa ilość kolumn: " + columnNames.length);
		}
		// Runs before columnNames is replaced because changeColumnMapings reads the old names; the
		// reverse map is rebuilt afterwards. E.g. a new name "login" at slot 0 replaces "userid",
		// so userName then maps to login.
		changeColumnMapings(columnNames);
		this.columnNames = columnNames;
		initReverseColumnMappings();
	}

	private void changeColumnMapings(String[] columnNames) {
		String[] fields = new String[columnNames.length];
		int i = 0;
		for (String colName : this.columnNames) {
			// Finds the field behind each old column name by slot, then maps those fields to the
			// new names in the same slot order.
			fields[i] = reverseColumnMappings.get(colName);
			i++;
		}
		columnMappings.clear();
		i = 0;
		for (String colName : columnNames) {
			columnMappings.put(fields[i], colName);
			i++;
		}
	}

	public DBMappings() {
		// columnMappings must exist before initReverseColumnMappings inverts it.
		initColumnNames();
		initColumnMappings();
		initReverseColumnMappings();
	}

	private void initReverseColumnMappings() {
		reverseColumnMappings = new HashMap<>();
		for (String key : columnMappings.keySet()) {
			reverseColumnMappings.put(columnMappings.get(key), key);
		}
	}

	private void initColumnMappings() {
		columnMappings = new HashMap<>();
		columnMappings.put("userName", "userid");
		columnMappings.put("firstName", "firstname");
		columnMappings.put("lastName", "lastname");
		columnMappings.put("password", "pass");
		columnMappings.put("email", "email");
		columnMappings.put("number", "usernumber");
		columnMappings.put("groups", "groups");
		columnMappings.put("positionName", "posname");
		columnMappings.put("positionSymbol", "possym");
		columnMappings.put("higherPositionSymbol", "higherpossym");
		columnMappings.put("roles", "roles");
		columnMappings.put("organizationalUnitName", "ou");
		columnMappings.put("organizationalUnitSymbol", "ousym");
		columnMappings.put("higherOrganizationalUnitSymbol", "higherousym");
		columnMappings.put("directorPositionSymbol", "dirpossym");
	}

	private void initColumnNames() {
		columnNames = new String[] { 
				"userid", "firstname", "lastname", "pass", "email", "usernumber", "groups", "posname", "possym", "higherpossym", "roles", "ou", "ousym", "higherousym", "dirpossym" 
		};
	}

	@Override
	public String[] getColumnNames() {
		// Returns the internal array itself, so a caller's changes to it affect this object.
		return columnNames;
	}

	@Override
	public Map<String, String> getColumnMappings() {
		return columnMappings;
	}

	@Override
	public Map<String, String> getReverseColumnMappings() {
		return reverseColumnMappings;
	}

}
