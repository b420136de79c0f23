/*
 * Builds the audit map for a newly added position from nine parameters, inserted in a fixed order:
 * id, name, symbol, higher position and its name, organizational unit and its name, roles and role
 * names. The ids, the symbol and the roles value are copied as received. The position name goes
 * through the inherited getCustomName, the higher position and unit names through
 * buildSymbolAndNameChange, and the role names through buildSymbolAndName, a different helper from
 * the other two. Any exception is logged, and an empty map is returned rather than a partial one.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AddPositionFormatter extends Formatter {

	private final String positionIdKey = "positionId";
	private final String positionNameKey = "positionName";
	private final String positionSymbolKey = "positionSymbol";
	private final String positionHigherPositionKey = "positionHigherPosition";
	private final String positionHigherPositionNameKey = "positionHigherPositionName";
	private final String positionOrganizationalUnitKey = "positionOrganizationalUnit";
	private final String positionOrganizationalUnitNameKey = "positionOrganizationalUnitName";
	private final String positionRolesKey = "positionRoles";
	private final String positionRolesNameKey = "positionRolesName";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			final String positionId = params.get(positionIdKey);
			final String positionName = params.get(positionNameKey);
			final String positionSymbol = params.get(positionSymbolKey);
			final String positionHigherPosition = params.get(positionHigherPositionKey);
			final String positionHigherPositionName = params.get(positionHigherPositionNameKey);
			final String positionOrganizationalUnit = params.get(positionOrganizationalUnitKey);
			final String positionOrganizationalUnitName = params.get(positionOrganizationalUnitNameKey);
			// These two reads use string literals equal to positionRolesKey and
			// positionRolesNameKey, so a change to either parameter key must also be made here.
			final String positionRoles = params.get("positionRoles");
			final String positionRolesName = params.get("positionRolesName");

			LinkedHashMap<String, String> formatedParams = new LinkedHashMap<>();
			formatedParams.put(AuditParamsNames.POSITION_ID.toString(), positionId);
			formatedParams.put(AuditParamsNames.POSITION_NAME.toString(), getCustomName(positionName));
			formatedParams.put(AuditParamsNames.POSITIONSYMBOL.toString(), positionSymbol);
			formatedParams.put(AuditParamsNames.POSITIONHIGHERPOSITION.toString(), positionHigherPosition);
			formatedParams.put(AuditParamsNames.POSITIONHIGHERPOSITIONNAME.toString(), buildSymbolAndNameChange(positionHigherPositionName));
			formatedParams.put(AuditParamsNames.POSITIONORGANIZATIONALUNIT.toString(), positionOrganizationalUnit);
			formatedParams.put(AuditParamsNames.POSITIONORGANIZATIONALUNITNAME.toString(), buildSymbolAndNameChange(positionOrganizationalUnitName));
			formatedParams.put(AuditParamsNames.POSITIONROLES.toString(), positionRoles);
			// Role names are the only name field passed to buildSymbolAndName; the higher position
			// and unit names above use buildSymbolAndNameChange.
			formatedParams.put(AuditParamsNames.POSITIONROLESNAME.toString(), buildSymbolAndName(positionRolesName));

			return formatedParams;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}
