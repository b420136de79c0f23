/*
 * Turns changed organizational-unit data into audit parameters. The id and symbol are copied as
 * given, and the name goes through the inherited getCustomName. The higher unit and director
 * values go through buildSymbolAndNameChange, and each value is stored under the toString() of its
 * AuditParamsNames constant. All five keys are put in a fixed order whether or not the input holds
 * them; an exception from any helper is logged and the whole result becomes an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import static com.valdador.pwfl.audit.util.AuditParamsNames.ORGUNITDIRECTORNAME;
import static com.valdador.pwfl.audit.util.AuditParamsNames.ORGUNITHIGHERORGUNITNAME;
import static com.valdador.pwfl.audit.util.AuditParamsNames.ORGUNITID;
import static com.valdador.pwfl.audit.util.AuditParamsNames.ORGUNITNAME;
import static com.valdador.pwfl.audit.util.AuditParamsNames.ORGUNITSYMBOL;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ChangeOrgUnitFormatter extends Formatter {

	private final String orgUnitIdKey = "orgUnitId";
	private final String orgUnitNameKey = "orgUnitName";
	private final String orgUnitSymbolKey = "orgUnitSymbol";
	private final String orgUnitHigherOrgUnitKey = "orgUnitHigherOrgUnit";
	private final String orgUnitDirectorKey = "orgUnitDirector";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> parameters) {
		try {
			String orgUnitId = parameters.get(orgUnitIdKey);
			String orgUnitName = parameters.get(orgUnitNameKey);
			String orgUnitSymbol = parameters.get(orgUnitSymbolKey);
			String orgUnitHigherOrgUnit = parameters.get(orgUnitHigherOrgUnitKey);
			String orgUnitDirector = parameters.get(orgUnitDirectorKey);

			// One failing helper call also discards the entries already added, since the catch
			// returns a fresh map.
			LinkedHashMap<String, String> auditParams = new LinkedHashMap<String, String>();
			auditParams.put(ORGUNITID.toString(), orgUnitId);
			auditParams.put(ORGUNITNAME.toString(), getCustomName(orgUnitName));
			auditParams.put(ORGUNITSYMBOL.toString(), orgUnitSymbol);
			auditParams.put(ORGUNITHIGHERORGUNITNAME.toString(), buildSymbolAndNameChange(orgUnitHigherOrgUnit));
			auditParams.put(ORGUNITDIRECTORNAME.toString(), buildSymbolAndNameChange(orgUnitDirector));
			return auditParams;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}

}
