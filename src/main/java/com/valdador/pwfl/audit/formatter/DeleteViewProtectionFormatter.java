/*
 * Maps the values recorded when a view protection is deleted to two audit entries, view id then
 * protection id. A missing value stays null instead of being left out.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteViewProtectionFormatter extends Formatter {

	private final String protectionId = "protectionId";
	private final String viewId = "viewId";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> valuesMap) {
		try {

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			// The view is placed before the protection so the parent object is listed first.
			formattedMap.put(AuditParamsNames.VIEW_ID.toString(), valuesMap.get(viewId));
			formattedMap.put(AuditParamsNames.PROTECTION_ID.toString(), valuesMap.get(protectionId));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<>();
	}

}
