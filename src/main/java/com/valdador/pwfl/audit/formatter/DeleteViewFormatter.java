/*
 * Maps the values recorded when a view is deleted to a single audit entry holding the view id. A
 * missing entry gives a null value.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteViewFormatter extends Formatter {

	private final String viewIdKey = "viewId";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> valuesMap) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			// Only the view id is copied; any other entries in the incoming map are ignored.
			formattedMap.put(AuditParamsNames.VIEW_ID.toString(), valuesMap.get(viewIdKey));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<>();
	}

}
