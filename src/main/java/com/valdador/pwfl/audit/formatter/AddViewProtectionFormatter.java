/*
 * Formats the audit entry for adding a protection to a view. createViewProtectionAuditParameters
 * fills the view, protection and group-flag entries, then format appends a translated permission
 * level. Failures are logged and yield an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.i18n.LocaleContextHolder;

@Slf4j
public class AddViewProtectionFormatter extends Formatter {

	/**
	 * Input key for the permission level; it is package-private, like the two helper methods.
	 */
	final String permissionLevel = "permissionLevel";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> hashMap) {

		try {
			LinkedHashMap<String, String> formattedMap = createViewProtectionAuditParameters(hashMap);
			String permissionLevelParam = hashMap.get(permissionLevel);
			formattedMap.put(AuditParamsNames.PERMISSION_LEVEL.toString(),
					getPermissionLevelTranslation(permissionLevelParam));
			return formattedMap;

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}

	/**
	 * Returns a new ordered map on each call. format adds to it afterwards, so the permission
	 * level is always the last entry.
	 */
	LinkedHashMap<String, String> createViewProtectionAuditParameters(HashMap<String, String> hashMap) {

		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
		formattedMap.put(AuditParamsNames.VIEW_ID.toString(), hashMap.get("viewId"));
		formattedMap.put(AuditParamsNames.PROTECTION_ID.toString(), hashMap.get("protectionId"));
		formattedMap.put(AuditParamsNames.PROTECTION_NAME.toString(), hashMap.get("protectionName"));
		formattedMap.put(AuditParamsNames.PROTECTION_IS_GROUP.toString(),
				translateBooleanValue(hashMap.get("protectionIsGroup"), LocaleContextHolder.getLocale()));

		return formattedMap;
	}

	/**
	 * Maps the level to one of two message keys. Null, or "PREVIEW" in any letter case, picks
	 * "Podglad"; any other text, such as "EDIT", picks "Edycja". Unlike the boolean lookup above,
	 * no locale is passed here.
	 */
	String getPermissionLevelTranslation(String permissionLevelParam) {

		String permissionLevelKey = permissionLevelParam != null && !permissionLevelParam.equalsIgnoreCase("PREVIEW")
				? "Edycja"
				: "Podglad";

		return MessageHelper.getMessage(permissionLevelKey);
	}
}
