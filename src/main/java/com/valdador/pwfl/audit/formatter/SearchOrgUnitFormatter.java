/*
 * Builds the display map for an org-unit search audit entry from four fixed keys. It writes all
 * four entries unconditionally and in a fixed order, so an absent key produces an entry with a
 * null value.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SearchOrgUnitFormatter extends Formatter {

	private final String orgUnitNameKey = "orgUnitName";
	private final String orgUnitSymbolKey = "orgUnitSymbol";
	private final String orgUnitHigherOrgUnitKey = "orgUnitHigherOrgUnit";
	private final String orgUnitDirectorKey = "orgUnitDirector";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			String orgUnitName = map.get(orgUnitNameKey);
			String orgUnitSymbol = map.get(orgUnitSymbolKey);
			String orgUnitHigherOrgUnit = map.get(orgUnitHigherOrgUnitKey);
			String orgUnitDirector = map.get(orgUnitDirectorKey);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			// Only the name goes through the inherited getCustomName; symbol, higher unit and
			// director are copied as read.
			formattedMap.put(AuditParamsNames.ORGUNITNAME.toString(), getCustomName(orgUnitName));
			formattedMap.put(AuditParamsNames.ORGUNITSYMBOL.toString(), orgUnitSymbol);
			formattedMap.put(AuditParamsNames.ORGUNITHIGHERORGUNIT.toString(), orgUnitHigherOrgUnit);
			formattedMap.put(AuditParamsNames.ORGUNITDIRECTOR.toString(), orgUnitDirector);
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
