/*
 * Builds four audit entries for a calendar share: share id, owner and shared user are copied
 * unchanged, and the isGroup flag goes through translateBooleanValue. Each key is put even when
 * its input is missing, so a null is stored rather than skipped; an exception anywhere yields an
 * empty map instead.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Class for build audit parameters with available calendar share data
 */
@Slf4j
public class CalendarShareFormatter extends Formatter {

	private final String shareIdKey = "shareId";
	private final String ownerIdKey =  "ownerId" ;
	private final String shareUserIdKey =  "shareUserId" ;
	private final String isGroupKey = "isGroup";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> parameters) {
		try {

			LinkedHashMap<String, String> auditParams = new LinkedHashMap<String, String>();

			auditParams.put(AuditParamsNames.PROTECTION_ID.toString(), parameters.get(shareIdKey));
			auditParams.put(AuditParamsNames.CALENDAR_OWNER.toString(), parameters.get(ownerIdKey));
			auditParams.put(AuditParamsNames.PROTECTION_NAME.toString(), parameters.get(shareUserIdKey));
			// The locale is read from Spring's thread-bound LocaleContextHolder, so the translated
			// text depends on the calling thread's locale context.
			auditParams.put(AuditParamsNames.PROTECTION_IS_GROUP.toString(), translateBooleanValue(parameters.get(isGroupKey), LocaleContextHolder.getLocale()));

			return auditParams;

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}
}
