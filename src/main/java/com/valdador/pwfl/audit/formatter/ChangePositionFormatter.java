/*
 * Turns changed position data into audit parameters. The position id and symbol are stored
 * unchanged, and the name passes through the inherited getCustomName. The higher position and
 * organizational unit pass through buildSymbolAndNameChange, each stored under the toString() of
 * its AuditParamsNames constant. The five keys are put in this order even with null inputs, unless
 * a helper throws; then the error is logged and an empty map replaces the partial result.
 */
package com.valdador.pwfl.audit.formatter;

import static com.valdador.pwfl.audit.util.AuditParamsNames.POSITIONHIGHERPOSITION;
import static com.valdador.pwfl.audit.util.AuditParamsNames.POSITIONORGANIZATIONALUNIT;
import static com.valdador.pwfl.audit.util.AuditParamsNames.POSITIONSYMBOL;
import static com.valdador.pwfl.audit.util.AuditParamsNames.POSITION_ID;
import static com.valdador.pwfl.audit.util.AuditParamsNames.POSITION_NAME;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ChangePositionFormatter extends Formatter {

	private final String positionIdKey = "positionId";
	private final String positionNameKey = "positionName";
	private final String positionSymbolKey = "positionSymbol";
	private final String positionHigherPositionKey = "positionHigherPosition";
	private final String positionOrganizationalUnitKey = "positionOrganizationalUnit";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> parameters) {
		try {
			String positionId = parameters.get(positionIdKey);
			String positionName = parameters.get(positionNameKey);
			String positionSymbol = parameters.get(positionSymbolKey);
			String positionHigherPosition = parameters.get(positionHigherPositionKey);
			String positionOrganizationalUnit = parameters.get(positionOrganizationalUnitKey);

			// Only the two related-object values use buildSymbolAndNameChange; the id and symbol
			// are plain text copied as received.
			LinkedHashMap<String, String> auditParams = new LinkedHashMap<String, String>();
			auditParams.put(POSITION_ID.toString(), positionId);
			auditParams.put(POSITION_NAME.toString(), getCustomName(positionName));
			auditParams.put(POSITIONSYMBOL.toString(), positionSymbol);
			auditParams.put(POSITIONHIGHERPOSITION.toString(), buildSymbolAndNameChange(positionHigherPosition));
			auditParams.put(POSITIONORGANIZATIONALUNIT.toString(), buildSymbolAndNameChange(positionOrganizationalUnit));

			return auditParams;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}

}
