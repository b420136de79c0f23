/*
 * Produces a one-entry display map for a system-parameter removal audit, copying the value found
 * under parameterKey to the SYSTEM_PARAMETER_KEY entry.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.log4j.Log4j;

@Log4j
public class RemoveSystemParameterFormatter extends Formatter {

	private static String SYSTEM_PARAMETER_KEY = "parameterKey";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {

			String parameterId = map.get(SYSTEM_PARAMETER_KEY);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			// No blank check here: an absent parameterKey yields an entry with a null value rather
			// than no entry.
			formattedMap.put(AuditParamsNames.SYSTEM_PARAMETER_KEY.toString(), parameterId);
			return formattedMap;

		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			return new LinkedHashMap<>();
		}
	}

}
