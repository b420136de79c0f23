/*
 * Reports a deleted panel parameter as an ordered map of its id and name, or an empty map on
 * error.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeletePanelParameterFormatter extends Formatter {

	/**
	 * Both fields hold input key strings, not parameter values.
	 */
	private final String panelParameterId = "panelParameterId";
	private final String parameterName = "parameterName";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> jsonMap) {
		try {
			
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			// Values are read straight from the input, so a missing key gives an entry with a null
			// value.
			formattedMap.put(AuditParamsNames.PANEL_PARAMETER_ID.toString(), jsonMap.get(panelParameterId));
			formattedMap.put(AuditParamsNames.PANEL_PARAMETER_NAME.toString(), jsonMap.get(parameterName));

			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}

	}

}
