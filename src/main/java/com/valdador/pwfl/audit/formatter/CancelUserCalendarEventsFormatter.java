/*
 * Builds audit parameters for cancelling a user's calendar events over a time range. format reads
 * the resource id and the from and to date-time strings. Only non-blank ones are passed through
 * formatTextValueChange and stored, so an empty input map gives an empty result. Exceptions are
 * logged and replaced by an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import static com.valdador.pwfl.audit.util.AuditParamsNames.CALENDAR_FROM_DATETIME;
import static com.valdador.pwfl.audit.util.AuditParamsNames.CALENDAR_RESOURCE_ID;
import static com.valdador.pwfl.audit.util.AuditParamsNames.CALENDAR_TO_DATETIME;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Class for build audit parameters with data for cancel of calendar events.
 */
@Slf4j
public class CancelUserCalendarEventsFormatter extends Formatter {

	private final String resourceIdKey = "resourceId";
	
	private final String fromDateTimeKey = "fromDateTime";
	
	private final String toDateTimeKey = "toDateTime";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> parameters) {

		try {
			String resourceId = parameters.get(resourceIdKey);
			String fromDateTime = parameters.get(fromDateTimeKey);
			String toDateTime = parameters.get(toDateTimeKey);

			// Entries are added in resource, from, to order; a blank fromDateTime, for example,
			// leaves only the resource and to entries.
			LinkedHashMap<String, String> auditParams = new LinkedHashMap<String, String>();
			if (StringUtils.isNotBlank(resourceId)) {
				auditParams.put(CALENDAR_RESOURCE_ID.name(), formatTextValueChange(resourceId));
			}
			if (StringUtils.isNotBlank(fromDateTime)) {
				auditParams.put(CALENDAR_FROM_DATETIME.name(), formatTextValueChange(fromDateTime));
			}
			if (StringUtils.isNotBlank(toDateTime)) {
				auditParams.put(CALENDAR_TO_DATETIME.name(), formatTextValueChange(toDateTime));
			}

			return auditParams;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}

}
