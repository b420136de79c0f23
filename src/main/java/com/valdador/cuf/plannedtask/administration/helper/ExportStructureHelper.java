/*
 * Declares one operation that builds the structure as a list of maps.
 */
package com.valdador.cuf.plannedtask.administration.helper;

import java.util.List;
import java.util.Map;

public interface ExportStructureHelper  {

	List<Map<String, Object>> buildStructureMap();
	
}
