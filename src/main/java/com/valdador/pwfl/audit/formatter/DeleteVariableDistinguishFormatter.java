/*
 * Maps the values recorded when a variable distinguish is deleted to three audit labels, in the
 * order view id, distinguish id, name. Missing entries come out as null values.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteVariableDistinguishFormatter extends Formatter {

	private final String variableDistinguishId = "variableDistinguishId";
	private final String viewId = "viewId";
	private final String variableName = "variableName";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> valuesMap) {
		try {

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

			// The view id is inserted first so it is shown first. The LinkedHashMap keeps
			// insertion order, not the order of the key fields.
			formattedMap.put(AuditParamsNames.VIEW_ID.toString(), valuesMap.get(viewId));
			formattedMap.put(AuditParamsNames.VARIABLE_DISTINGUISH_ID.toString(), valuesMap.get(variableDistinguishId));
			formattedMap.put(AuditParamsNames.VARIABLE_DISTINGUISH_NAME.toString(), valuesMap.get(variableName));

			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<>();
	}

}
