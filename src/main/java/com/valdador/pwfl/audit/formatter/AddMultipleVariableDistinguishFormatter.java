/*
 * Copies the view id and the count of added variable distinctions into a two-entry audit map
 * without conversion. A missing key yields a null value, and errors are logged with an empty map
 * returned.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AddMultipleVariableDistinguishFormatter extends Formatter {

	/**
	 * These fields hold the parameter key strings, not the values.
	 */
	private final String viewId = "viewId";
	private final String distinctionCount = "distinctionCount";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			LinkedHashMap<String, String> formatedParams = new LinkedHashMap<>();
			formatedParams.put(AuditParamsNames.VIEW_ID.toString(), params.get(viewId));
			formatedParams.put(AuditParamsNames.ADDED_VARIABLE_DISTINGUISH_COUNT.toString(), params.get(distinctionCount));
			return formatedParams;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}
