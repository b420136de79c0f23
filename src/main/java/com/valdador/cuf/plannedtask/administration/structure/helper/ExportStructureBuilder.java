/*
 * Supplies the rows for each export sheet as lists of column-key maps, read by StructureExporter.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper;

import java.util.List;
import java.util.Map;

public interface ExportStructureBuilder {

	List<Map<String, Object>> buildUsersMap();

	List<Map<String, Object>> buildPositionsMap();

	List<Map<String, Object>> buildOrgUnitsMap();

	List<Map<String, Object>> buildGroupsMap();

}
