/*
 * Builds the audit entries for a link. The id is copied as given, while name, description, icon
 * and icon color each pass through getCustomName. Output order follows the put calls, and any
 * exception is logged and replaced by an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BaseLinkFormatter extends Formatter {

	private final String linkIdKey = "linkId";
	private final String linkNameKey = "linkName";
	private final String linkDescrKey = "linkDescr";
	private final String iconKey = "icon";
	private final String iconColorKey = "iconColor";

	/**
	 * A missing input key yields null, which is stored directly for the id and handed to
	 * getCustomName for the other four values.
	 */
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> hashMap) {

		try {
			String linkId = hashMap.get(linkIdKey);
			String linkName = hashMap.get(linkNameKey);
			String linkDescr = hashMap.get(linkDescrKey);
			String iconName = hashMap.get(iconKey);
			String iconColor = hashMap.get(iconColorKey);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.LINK_ID.toString(), linkId);
			formattedMap.put(AuditParamsNames.LINK_NAME.toString(), getCustomName(linkName));
			formattedMap.put(AuditParamsNames.LINKDESCR.toString(), getCustomName(linkDescr));
			formattedMap.put(AuditParamsNames.ICON.name(), getCustomName(iconName));
			formattedMap.put(AuditParamsNames.ICON_COLOR.name(), getCustomName(iconColor));
			return formattedMap;

		} catch (Exception e) {

			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

}
