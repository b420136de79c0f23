/*
 * Reports a deleted position as an ordered map of its id, name and symbol, or an empty map if
 * anything throws.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeletePositionFormatter extends Formatter {

	private final String positionIdKey = "positionId";
	private final String positionNameKey = "positionName";
	private final String positionSymbolKey = "positionSymbol";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> jsonMap) {
		try {
			var positionId = jsonMap.get(positionIdKey);
			var positionName = jsonMap.get(positionNameKey);
			var positionSymbol = jsonMap.get(positionSymbolKey);

			var formattedMap = new LinkedHashMap<String, String>();
			formattedMap.put(AuditParamsNames.POSITION_ID.toString(), positionId);
			formattedMap.put(AuditParamsNames.POSITION_NAME.toString(), positionName);
			// Like the two entries above, this is put without a blank check, so a missing
			// positionSymbol appears with a null value.
			formattedMap.put(AuditParamsNames.POSITIONSYMBOL.toString(), positionSymbol);

			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}

	}

}
