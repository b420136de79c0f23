/*
 * Maps the parameters of an organizational unit add or delete into an ordered audit map. Insertion
 * fixes the entry order: id, name, symbol, higher unit, higher unit name, director, director name.
 * The id, symbol, higher unit and director are copied as given, the unit name goes through the
 * inherited getCustomName, and the two related names go through the inherited
 * buildSymbolAndNameChange. Any exception from those helpers is logged, and the result is an empty
 * map rather than a partial one.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AddAndDeleteOrgUnitFormatter extends Formatter{

	private final String orgUnitIdKey = "orgUnitId";
	private final String orgUnitNameKey = "orgUnitName";
	private final String orgUnitSymbolKey = "orgUnitSymbol";
	private final String orgUnitHigherOrgUnitKey = "orgUnitHigherOrgUnit";
	private final String orgUnitHigherOrgUnitNameKey = "orgUnitHigherOrgUnitName";
	private final String orgUnitDirectorKey = "orgUnitDirector";
	private final String orgUnitDirectorNameKey = "orgUnitDirectorName";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			// A key absent from params reads as null here, and the plain copied values are then
			// stored as null rather than left out.
			final String orgUnitId = params.get(orgUnitIdKey); 
			final String orgUnitName = params.get(orgUnitNameKey); 
			final String orgUnitSymbol = params.get(orgUnitSymbolKey); 
			final String orgUnitHigherOrgUnit = params.get(orgUnitHigherOrgUnitKey); 
			final String orgUnitHigherOrgUnitName = params.get(orgUnitHigherOrgUnitNameKey); 
			final String orgUnitDirector = params.get(orgUnitDirectorKey); 
			final String orgUnitDirectorName = params.get(orgUnitDirectorNameKey); 
			LinkedHashMap<String, String> formatedParams = new LinkedHashMap<>();
			formatedParams.put(AuditParamsNames.ORGUNITID.toString(), orgUnitId);
			formatedParams.put(AuditParamsNames.ORGUNITNAME.toString(), getCustomName(orgUnitName));
			formatedParams.put(AuditParamsNames.ORGUNITSYMBOL.toString(), orgUnitSymbol);
			formatedParams.put(AuditParamsNames.ORGUNITHIGHERORGUNIT.toString(), orgUnitHigherOrgUnit);
			formatedParams.put(AuditParamsNames.ORGUNITHIGHERORGUNITNAME.toString(), buildSymbolAndNameChange(orgUnitHigherOrgUnitName));
			formatedParams.put(AuditParamsNames.ORGUNITDIRECTOR.toString(), orgUnitDirector);
			formatedParams.put(AuditParamsNames.ORGUNITDIRECTORNAME.toString(), buildSymbolAndNameChange(orgUnitDirectorName));
			return formatedParams;		
	  	} catch (Exception e) {
	  		log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}
