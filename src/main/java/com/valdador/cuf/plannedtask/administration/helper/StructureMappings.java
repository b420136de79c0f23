package com.valdador.cuf.plannedtask.administration.helper;

import java.util.Map;

/**
 * Column mappings map internal keys to column names; the reverse mappings go the other way.
 */
public interface StructureMappings {
	public String[] getColumnNames();
	public Map<String, String> getColumnMappings();
	public Map<String, String> getReverseColumnMappings();
}
