/*
 * Builds the display map for a calendar-share audit entry: five fixed keys are read, blank ones
 * skipped, and the rest inserted in statement order under AuditParamsNames names. The calendar
 * name is the only value that bypasses formatTextValueChange. Instead, getCalendarName asks the
 * ProcessCalendarService bean for the translated name of the calendar identified by calendarId,
 * falling back to the stored name. Any exception in format yields an empty map after logging.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ProcessCalendarShareFormatter extends Formatter {

	private final String idKey = "id";
	private final String calendarIdKey = "calendarId";
	private final String calendarNameKey = "calendarName";
	private final String userNameKey = "userName";
	private final String groupNameKey = "groupName";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			String id = map.get(idKey);
			String calendarId = map.get(calendarIdKey);
			String calendarName = map.get(calendarNameKey);
			String userName = map.get(userNameKey);
			String groupName = map.get(groupNameKey);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			if (StringUtils.isNotBlank(id))
				formattedMap.put(AuditParamsNames.CALENDAR_SHARE_ID.name(), formatTextValueChange(id));
			if (StringUtils.isNotBlank(calendarId))
				formattedMap.put(AuditParamsNames.CALENDAR_SHARE_CALENDAR_ID.name(),
						formatTextValueChange(calendarId));
			// The lookup uses the calendarId value even when calendarId itself is blank;
			// getCalendarName then fails on Long.valueOf and keeps the stored name.
			if (StringUtils.isNotBlank(calendarName))
				formattedMap.put(AuditParamsNames.CALENDAR_EVENT_CALENDAR.name(),getCalendarName(calendarId, calendarName));
			if (StringUtils.isNotBlank(userName))
				formattedMap.put(AuditParamsNames.CALENDAR_SHARE_USERNAME.name(), formatTextValueChange(userName));
			if (StringUtils.isNotBlank(groupName))
				formattedMap.put(AuditParamsNames.CALENDAR_SHARE_GROUPNAME.name(), formatTextValueChange(groupName));

			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

	/**
	 * Returns the translation when it is non-blank, otherwise the stored calendarName. A
	 * non-numeric calendarId such as "abc" or any exception from the bean lookup or the service
	 * also returns calendarName.
	 */
	private String getCalendarName(String calendarId, String calendarName){
		try {
			final ProcessCalendarService processCalendarService = SpringContext.getBean(ProcessCalendarService.class);
			String translatedCalendarName=processCalendarService.getCalendarTranslation(Long.valueOf(calendarId),TranslatedFieldType.NAME);
			return StringUtils.isNotBlank(translatedCalendarName)?translatedCalendarName:calendarName;
		}
		catch (Exception ignored){
			return calendarName;
		}
	}

}
