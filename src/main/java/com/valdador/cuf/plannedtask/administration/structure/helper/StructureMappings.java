/*
 * Describes a sheet's columns: ordered names, mappings both ways, optional columns, and whether to
 * validate them, true by default.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper;

import java.util.Map;

public interface StructureMappings {

	String[] getColumnNames();
	
	Map<String, String> getColumnMappings();

	Map<String, String> getReverseColumnMappings();

	String[] getOptionalColumns();

	default boolean shouldValidateColumns() {
		return true;
	}

}
