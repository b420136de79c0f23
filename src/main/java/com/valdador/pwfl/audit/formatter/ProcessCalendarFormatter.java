/*
 * Turns the raw parameter map of a process-calendar audit entry into an ordered map of display
 * entries keyed by AuditParamsNames names. format reads eighteen fixed keys and skips any whose
 * value is null, empty or whitespace. It inserts the rest in statement order, so the LinkedHashMap
 * output lists fields in that order. Text fields pass through the inherited formatTextValueChange.
 * Flag fields go through translateBooleanValue with the current locale. The create-type field goes
 * through formatTextValueChange with getProcessCreateTypeTranslation as its translator, which maps
 * the enum constant to a message key.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.calendar.process.ProcessCreateType;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

@Slf4j
public class ProcessCalendarFormatter extends Formatter {

	/**
	 * Keys of the incoming raw map; each value found under one of them is stored under a
	 * differently named AuditParamsNames entry, for example processDefId under CALENDAR_VIEW_ID.
	 */
	private final String idKey = "id";
	private final String nameKey = "name";
	private final String colorKey = "color";
	private final String processDefIdKey = "processDefId";
	private final String variableIdStartDateTimeKey = "variableIdStartDateTime";
	private final String variableIdEndDateTimeKey = "variableIdEndDateTime";
	private final String durationMinutesKey = "durationMinutes";
	private final String allDayKey = "allDay";
	private final String nameTemplateKey = "nameTemplate";
	private final String nameTemplateMonthKey = "nameTemplateMonth";
	private final String nameTemplateWeekKey = "nameTemplateWeek";
	private final String nameTemplateDayKey = "nameTemplateDay";
	private final String descriptionTemplateKey = "descriptionTemplate";
	private final String allowWorkdaysKey = "allowWorkdays";
	private final String allowSaturdaysKey = "allowSaturdays";
	private final String allowHolidaysKey = "allowHolidays";
	private final String processCreateTypeKey = "processCreateType";
	private final String criteriaKey = "criteria";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		// Any exception while building the map is logged and an empty map returned, so one failing
		// field drops every other field of the entry as well.
		try {
			String id = map.get(idKey);
			String name = map.get(nameKey);
			String color = map.get(colorKey);
			String processDefId = map.get(processDefIdKey);
			String variableIdStartDateTime = map.get(variableIdStartDateTimeKey);
			String variableIdEndDateTime = map.get(variableIdEndDateTimeKey);
			String durationMinutes = map.get(durationMinutesKey);
			String allDay = map.get(allDayKey);
			String nameTemplate = map.get(nameTemplateKey);
			String nameTemplateMonth = map.get(nameTemplateMonthKey);
			String nameTemplateWeek = map.get(nameTemplateWeekKey);
			String nameTemplateDay = map.get(nameTemplateDayKey);
			String descriptionTemplate = map.get(descriptionTemplateKey);
			String allowWorkdays = map.get(allowWorkdaysKey);
			String allowSaturdays = map.get(allowSaturdaysKey);
			String allowHolidays = map.get(allowHolidaysKey);
			String processCreateType = map.get(processCreateTypeKey);
			String criteria = map.get(criteriaKey);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			// isNotBlank treats null, "" and "   " alike, so an absent key and a whitespace-only
			// value both leave no entry behind.
			if (StringUtils.isNotBlank(id))
				formattedMap.put(AuditParamsNames.CALENDAR_ID.name(), formatTextValueChange(id));
			if (StringUtils.isNotBlank(name))
				formattedMap.put(AuditParamsNames.CALENDAR_NAME.name(), formatTextValueChange(name));
			if (StringUtils.isNotBlank(color))
				formattedMap.put(AuditParamsNames.CALENDAR_COLOR.name(), formatTextValueChange(color));
			if (StringUtils.isNotBlank(processDefId))
				formattedMap.put(AuditParamsNames.CALENDAR_VIEW_ID.name(), formatTextValueChange(processDefId));
			if (StringUtils.isNotBlank(variableIdStartDateTime))
				formattedMap.put(AuditParamsNames.CALENDAR_VARIABLE_ID_START_DATE_TIME.name(), formatTextValueChange(variableIdStartDateTime));
			if (StringUtils.isNotBlank(variableIdEndDateTime))
				formattedMap.put(AuditParamsNames.CALENDAR_VARIABLE_ID_END_DATE_TIME.name(), formatTextValueChange(variableIdEndDateTime));
			if (StringUtils.isNotBlank(durationMinutes))
				formattedMap.put(AuditParamsNames.CALENDAR_DURATION_MINUTES.name(), formatTextValueChange(durationMinutes));
			// Flag values go through translateBooleanValue rather than formatTextValueChange, with
			// the locale LocaleContextHolder binds to the current thread, read at each call.
			if (StringUtils.isNotBlank(allDay))
				formattedMap.put(AuditParamsNames.CALENDAR_ALL_DAY.name(),
						translateBooleanValue(allDay, LocaleContextHolder.getLocale()));
			if (StringUtils.isNotBlank(nameTemplate))
				formattedMap.put(AuditParamsNames.CALENDAR_NAME_TEMPLATE.name(), formatTextValueChange(nameTemplate));
			if (StringUtils.isNotBlank(nameTemplateMonth))
				formattedMap.put(AuditParamsNames.CALENDAR_NAME_TEMPLATE_MONTH.name(),
						formatTextValueChange(nameTemplateMonth));
			if (StringUtils.isNotBlank(nameTemplateWeek))
				formattedMap.put(AuditParamsNames.CALENDAR_NAME_TEMPLATE_WEEK.name(),
						formatTextValueChange(nameTemplateWeek));
			if (StringUtils.isNotBlank(nameTemplateDay))
				formattedMap.put(AuditParamsNames.CALENDAR_NAME_TEMPLATE_DAY.name(),
						formatTextValueChange(nameTemplateDay));
			if (StringUtils.isNotBlank(descriptionTemplate))
				formattedMap.put(AuditParamsNames.CALENDAR_DESCRIPTION_TEMPLATE.name(),
						formatTextValueChange(descriptionTemplate));
			if (StringUtils.isNotBlank(allowWorkdays))
				formattedMap.put(AuditParamsNames.CALENDAR_ALLOW_WORKDAYS.name(),
						translateBooleanValue(allowWorkdays, LocaleContextHolder.getLocale()));
			if (StringUtils.isNotBlank(allowSaturdays))
				formattedMap.put(AuditParamsNames.CALENDAR_ALLOW_SATURDAYS.name(),
						translateBooleanValue(allowSaturdays, LocaleContextHolder.getLocale()));
			if (StringUtils.isNotBlank(allowHolidays))
				formattedMap.put(AuditParamsNames.CALENDAR_ALLOW_HOLIDAYS.name(),
						translateBooleanValue(allowHolidays, LocaleContextHolder.getLocale()));
			// Only this field hands a translator to formatTextValueChange, as a method reference
			// to getProcessCreateTypeTranslation.
			if (StringUtils.isNotBlank(processCreateType))
				formattedMap.put(AuditParamsNames.CALENDAR_PROCESS_CREATE_TYPE.name(),
						formatTextValueChange(processCreateType,this::getProcessCreateTypeTranslation));
			if (StringUtils.isNotBlank(criteria))
				formattedMap.put(AuditParamsNames.CALENDAR_CRITERIA.name(), formatTextValueChange(criteria));

			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

	/**
	 * Maps a stored create-type name to its localized label. valueOf needs the exact,
	 * case-sensitive constant name, so "FORM" resolves through the key Formularz and
	 * MessageHelper. "form", an unknown name or null throws, and the input comes back unchanged.
	 * Any exception from MessageHelper.getMessage falls back the same way.
	 */
	private String getProcessCreateTypeTranslation(String processCreateType){
		try {
			ProcessCreateType option = ProcessCreateType.valueOf(processCreateType);
			String translationKey = getProcessCreateTypeTranslationKey(option);
			return MessageHelper.getMessage(translationKey);
		}
		catch (Exception e){
			// unknown types are shown as stored
			return  processCreateType;
		}
	}

	/**
	 * Fixed mapping from each of the three handled ProcessCreateType constants to a message-bundle
	 * key; a constant with no case here falls through to the throw below.
	 */
	private String getProcessCreateTypeTranslationKey(ProcessCreateType option) {
		switch (option) {
			case DISABLED:
				return "Nie_pozwalaj";
			case FORM:
				return "Formularz";
			case CALENDAR:
				return "W_kalendarzu";
		}
		throw new IncompatibleClassChangeError();
	}
}
