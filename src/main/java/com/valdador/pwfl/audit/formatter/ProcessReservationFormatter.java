/*
 * Builds the display map for a process-reservation audit entry from eight fixed keys. Only
 * non-blank values are inserted, in statement order, under PROCESS_RESERVATION_* names of
 * AuditParamsNames plus ERROR_MESSAGE. Identifiers, start and end date-times and the name template
 * go through formatTextValueChange, the all-day flag through translateBooleanValue. A failure
 * anywhere is logged and replaced by an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

@Slf4j
public class ProcessReservationFormatter extends Formatter {

	private final String idKey = "id";
	private final String processIdKey = "processId";
	private final String calendarResourceIdKey = "calendarResourceId";
	private final String allDayKey = "allDay";
	private final String startDateTimeUtcKey = "startDateTimeUtc";
	private final String endDateTimeUtcKey = "endDateTimeUtc";
	private final String nameTemplateKey = "nameTemplate";
	/**
	 * Unlike the other keys this one is upper-case, the same text as the ERROR_MESSAGE name under
	 * which the value is written back.
	 */
	private final String errorMessageKey = "ERROR_MESSAGE";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			// Read up front from the thread's locale context and passed to translateBooleanValue
			// for the all-day flag.
			final Locale locale = LocaleContextHolder.getLocale();
			String id = map.get(idKey);
			String processId = map.get(processIdKey);
			String calendarResourceId = map.get(calendarResourceIdKey);
			String allDay = map.get(allDayKey);
			String startDateTimeUtc = map.get(startDateTimeUtcKey);
			String endDateTimeUtc = map.get(endDateTimeUtcKey);
			String nameTemplate = map.get(nameTemplateKey);
			String errorMessage = map.get(errorMessageKey);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			if (StringUtils.isNotBlank(id))
				formattedMap.put(AuditParamsNames.PROCESS_RESERVATION_ID.name(), formatTextValueChange(id));
			if (StringUtils.isNotBlank(processId))
				formattedMap.put(AuditParamsNames.PROCESS_RESERVATION_PROCESS_ID.name(), formatTextValueChange(processId));
			if (StringUtils.isNotBlank(calendarResourceId))
				formattedMap.put(AuditParamsNames.PROCESS_RESERVATION_CALENDAR_RESOURCE_ID.name(), formatTextValueChange(calendarResourceId));
			if (StringUtils.isNotBlank(allDay))
				formattedMap.put(AuditParamsNames.PROCESS_RESERVATION_ALL_DAY.name(), translateBooleanValue(allDay,locale));
			if (StringUtils.isNotBlank(startDateTimeUtc))
				formattedMap.put(AuditParamsNames.PROCESS_RESERVATION_START_DATE_TIME_UTC.name(), formatTextValueChange(startDateTimeUtc));
			if (StringUtils.isNotBlank(endDateTimeUtc))
				formattedMap.put(AuditParamsNames.PROCESS_RESERVATION_END_DATE_TIME_UTC.name(), formatTextValueChange(endDateTimeUtc));
			if (StringUtils.isNotBlank(nameTemplate))
				formattedMap.put(AuditParamsNames.PROCESS_RESERVATION_NAME_TEMPLATE.name(), formatTextValueChange(nameTemplate));
			// The error text is stored as read, without formatTextValueChange, and its key comes
			// from toString() rather than name().
			if (StringUtils.isNotBlank(errorMessage))
				formattedMap.put(AuditParamsNames.ERROR_MESSAGE.toString(), errorMessage);

			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

}
