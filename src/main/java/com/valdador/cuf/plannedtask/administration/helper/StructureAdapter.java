/*
 * Renames the keys of each data row through a StructureMappings table and turns every value into a
 * string, producing one output row per input row in the same order.
 */
package com.valdador.cuf.plannedtask.administration.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class StructureAdapter {
	public List<Map<String, String>> convertImportingStructure(List<Map<String, Object>> rawData,
			StructureMappings mappings){
		return convertStructure(rawData, mappings, true);
	}
	public List<Map<String, String>> convertExportingStructure(List<Map<String, Object>> systemData,
			StructureMappings mappings){
		return convertStructure(systemData, mappings, false);
	}

	/**
	 * Import uses the reverse mapping and export the forward one. For a chosen mapping
	 * Login→userName, the row {Login=42} becomes {userName="42"}.
	 */
	private List<Map<String, String>> convertStructure(List<Map<String, Object>> data,
			StructureMappings mappings, boolean reverse) {
		Map<String, String> colMappings = null;
		if(reverse){
			colMappings = mappings.getReverseColumnMappings();
		} else {
			colMappings = mappings.getColumnMappings();
		}
		List<Map<String,String>> exported = new ArrayList<>();
		for(Map<String, Object> map : data){
			Map<String, String> convertedMap = new HashMap<>();
			for(String key : map.keySet()){
				String convertedKey = colMappings.get(key);
				convertedMap.put(convertedKey, castToString(map.get(key)));
			}
			exported.add(convertedMap);
		}
		return exported;
	}
	
	/**
	 * Keeps null as null rather than the text "null" that String.valueOf would return.
	 */
	private String castToString(Object object){
		if(object == null){
			return null;
		}
		return String.valueOf(object);
	}

}
