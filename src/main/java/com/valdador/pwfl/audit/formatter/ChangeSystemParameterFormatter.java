/*
 * Wraps the changed system parameters into a one-entry audit map: the value under
 * changedParameters is stored as given under SYSTEM_PARAMETERS, even when it is null. A failure,
 * such as a null input map, is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import static com.valdador.pwfl.audit.util.AuditParamsNames.SYSTEM_PARAMETERS;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.log4j.Log4j;

/**
 * Class for build audit parameters with changed system parameter data
 */
@Log4j
public class ChangeSystemParameterFormatter extends Formatter {

	private static String PARAMS = "changedParameters";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> parameters) {

		try {

			String params = parameters.get(PARAMS);

			LinkedHashMap<String, String> auditParams = new LinkedHashMap<String, String>();
			auditParams.put(SYSTEM_PARAMETERS.toString(), params);

			return auditParams;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			return new LinkedHashMap<String, String>();
		}
	}
}
