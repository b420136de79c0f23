/*
 * Records a newly created system parameter as three audit entries, key, type and value, copied
 * unchanged from the parameterKey, type and value inputs. The entries are put in that order even
 * when inputs are missing, so absent values appear as null. Any exception, for example from a null
 * input map, is logged and an empty map is returned.
 */
package com.valdador.pwfl.audit.formatter;

import static com.valdador.pwfl.audit.util.AuditParamsNames.SYSTEM_PARAMETER_KEY;
import static com.valdador.pwfl.audit.util.AuditParamsNames.SYSTEM_PARAMETER_TYPE;
import static com.valdador.pwfl.audit.util.AuditParamsNames.SYSTEM_PARAMETER_VALUE;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.log4j.Log4j;

/**
 * Class for build audit parameters with available system parameter data
 */
@Log4j
public class CreateSystemParameterFormatter extends Formatter {

	private static String KEY = "parameterKey";

	private static String TYPE = "type";

	private static String VALUE = "value";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> parameters) {

		try {

			String parameterId = parameters.get(KEY);

			String type = parameters.get(TYPE);

			String value = parameters.get(VALUE);

			LinkedHashMap<String, String> auditParams = new LinkedHashMap<String, String>();

			auditParams.put(SYSTEM_PARAMETER_KEY.toString(), parameterId);

			auditParams.put(SYSTEM_PARAMETER_TYPE.toString(), type);

			auditParams.put(SYSTEM_PARAMETER_VALUE.toString(), value);

			return auditParams;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			return new LinkedHashMap<String, String>();
		}
	}
}
