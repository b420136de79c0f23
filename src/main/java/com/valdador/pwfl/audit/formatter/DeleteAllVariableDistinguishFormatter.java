/*
 * Reports the view id of a delete-all action as a one-entry audit map, or an empty map on error.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteAllVariableDistinguishFormatter extends Formatter {

	/**
	 * Holds the input key "viewId", not the view id itself.
	 */
	private final String viewId = "viewId";
	
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> jsonMap) {
		try {
		String view = jsonMap.get(viewId);
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
		// Put even when the key is absent, giving a VIEW_ID entry with a null value.
		formattedMap.put(AuditParamsNames.VIEW_ID.toString(), view);
		
		return formattedMap;
		}catch(Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

}
