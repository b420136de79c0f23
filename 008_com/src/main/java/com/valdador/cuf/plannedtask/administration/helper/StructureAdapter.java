/*
 * Renames the keys of each row map through a StructureMappings table and turns every value into a
 * string, in either direction between spreadsheet and system column names. Both public methods
 * call one private converter and differ only in which mapping table it picks.
 */
package com.valdador.cuf.plannedtask.administration.helper;

import com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class StructureAdapter {

	/**
	 * From excel to System
	 * 
	 * @param rawData
	 * @param mappings
	 * @return
	 */
	public List<Map<String, String>> convertImportingStructure(List<Map<String, Object>> rawData,
			StructureMappings mappings) {
		return convertStructure(rawData, mappings, true);
	}

	/**
	 * From system to excel
	 * 
	 * @param systemData
	 * @param mappings
	 * @return
	 */
	public List<Map<String, String>> convertExportingStructure(List<Map<String, Object>> systemData,
			StructureMappings mappings) {
		return convertStructure(systemData, mappings, false);
	}

	private List<Map<String, String>> convertStructure(List<Map<String, Object>> data, StructureMappings mappings,
			boolean reverse) {
		Map<String, String> colMappings = null;
		// The import path reads the reverse mapping table and the export path reads the forward
		// one.
		if (reverse) {
			colMappings = mappings.getReverseColumnMappings();
		} else {
			colMappings = mappings.getColumnMappings();
		}
		List<Map<String, String>> exported = new ArrayList<>();
		for (Map<String, Object> map : data) {
			Map<String, String> convertedMap = new HashMap<>();
			for (String key : map.keySet()) {
				// A key missing from the table yields a null key. If two source keys map to the
				// same target, the one iterated later overwrites the other in the HashMap.
				String convertedKey = colMappings.get(key);
				convertedMap.put(convertedKey, castToString(map.get(key)));
			}
			exported.add(convertedMap);
		}
		return exported;
	}

	/**
	 * Keeps null as null instead of letting String.valueOf turn it into the text "null".
	 */
	private String castToString(Object object) {
		if (object == null) {
			return null;
		}
		return String.valueOf(object);
	}
}
