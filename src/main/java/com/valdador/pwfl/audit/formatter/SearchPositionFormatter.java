/*
 * Builds the display map for a position search audit entry from four fixed keys, writing all four
 * entries unconditionally, null values included, in a fixed order.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SearchPositionFormatter extends Formatter {

	/**
	 * format reads these search-prefixed keys, while the output uses differently named
	 * AuditParamsNames entries, e.g. searchPositionName becomes POSITION_NAME.
	 */
	private final String positionNameKey = "searchPositionName";
	private final String positionSymbolKey = "searchPositionSymbol";
	private final String positionHigherPositionKey = "searchPositionHigherPosition";
	private final String positionOrganizationalUnitKey = "searchPositionOrganizationalUnit";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			String positionName = map.get(positionNameKey);
			String positionSymbol = map.get(positionSymbolKey);
			String positionOrganizationalUnit = map.get(positionOrganizationalUnitKey);
			String positionHigherPosition = map.get(positionHigherPositionKey);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.POSITION_NAME.toString(), getCustomName(positionName));
			formattedMap.put(AuditParamsNames.POSITIONSYMBOL.toString(), positionSymbol);
			// The organizational unit and higher position pass through the inherited
			// buildSymbolAndNameChange, the name through getCustomName, and the symbol is copied
			// as read. Output order differs from the order in which the values are fetched.
			formattedMap.put(AuditParamsNames.POSITIONORGANIZATIONALUNIT.toString(), buildSymbolAndNameChange(positionOrganizationalUnit));
			formattedMap.put(AuditParamsNames.POSITIONHIGHERPOSITION.toString(), buildSymbolAndNameChange(positionHigherPosition));

			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
