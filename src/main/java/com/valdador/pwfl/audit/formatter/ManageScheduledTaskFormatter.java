/*
 * Turns the raw parameters of a scheduled-task change into an ordered map of audit labels and
 * readable values. format reads the task id, the changed property and its new value. It looks the
 * task up through ScheduledTasksTableDAO to show its name. When a property is given, it adds a
 * label from translateProperty and a value from formatValue. Both helpers take the locale from
 * LocaleContextHolder, that is, from the calling thread. Any exception is logged and gives an
 * empty map rather than a partial one.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class ManageScheduledTaskFormatter extends Formatter {
	public static Logger log = Logger.getLogger(ManageScheduledTaskFormatter.class);
	
	private final String idKey = "id"; // id zadania zaplanowanego
	private final String propertyKey = "property"; // nazwa atrybutu
	private final String valueKey = "value"; // wartosc atrybutu
	
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			String id = params.get(idKey);
			String property = params.get(propertyKey);
			String value = params.get(valueKey);
			
			// A missing or non-numeric id makes Long.valueOf throw, so the catch below returns an
			// empty map.
			ScheduledTasksTable scheduledTask = ScheduledTasksTableDAO.get(Long.valueOf(id));
			
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			
			// When no task is found for the id, the raw id is recorded under a separate key in
			// place of the name.
			if (scheduledTask != null)
				formattedMap.put(AuditParamsNames.SCHEDULED_TASK_NAME.toString(), scheduledTask.getName());
			else
				formattedMap.put(AuditParamsNames.SCHEDULED_TASK_ID.toString(), id);
			
			// Without a property only the task entry is produced, and the value is ignored.
			if (StringUtils.isNotBlank(property)) {
				formattedMap.put(AuditParamsNames.SCHEDULED_TASK_PROPERTY.toString(), translateProperty(property));
				formattedMap.put(AuditParamsNames.SCHEDULED_TASK_PROPERTY_VALUE.toString(), formatValue(property, value));
			}
			
			return formattedMap;
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);

			return new LinkedHashMap<String, String>();
		}
	}
	
	private String translateProperty(String property) {
		Locale locale = LocaleContextHolder.getLocale();
		
		if (StringUtils.equals(property, "name"))
			return MessageHelper.getOptionalMessage("Nazwa_zadania_zaplanowanego", locale);
		else if (StringUtils.equals(property, "desc"))
			return MessageHelper.getOptionalMessage("Opis_zadania_zaplanowanego", locale);
		else if (StringUtils.equals(property, "nextRun"))
			return MessageHelper.getOptionalMessage("Data_nastepnego_uruchomienia", locale);
		else if (StringUtils.equals(property, "active"))
			return MessageHelper.getOptionalMessage("Aktywne", locale);
		else if (StringUtils.equals(property, "saveHistory"))
			return MessageHelper.getOptionalMessage("Zapisuj_historie_wykonywania", locale);
		else if (StringUtils.equals(property, "period"))
			return MessageHelper.getOptionalMessage("Okres_powtorzen", locale);
		else if (StringUtils.startsWith(property, "param")) {
			// The digits after the five-letter prefix become the position, so "param03" is shown
			// as position 3; a bare "param" throws NumberFormatException, which ends in the empty
			// map from format.
			Integer position = new Integer(property.substring(5));
			return MessageHelper.getOptionalMessage("Parametr", locale) + " " + position;
		}
		
		// Unrecognised properties are shown under their own name.
		return property;
	}
	
	/**
	 * Properties are matched by exact name: nextRun swaps the date-time separator T for a space, a
	 * period of 60000 becomes "60000 ms", and other properties pass through unchanged.
	 */
	private String formatValue(String property, String value) {
		if (StringUtils.equals(property, "nextRun"))
			return value.replace("T", " ");
		else if (StringUtils.equals(property, "saveHistory")) {
			Locale locale = LocaleContextHolder.getLocale();
			// A blank flag counts as false, and the flag is upper-cased into a message key, so
			// "true" looks up AUDIT_PARAM_VALUE_TRUE.
			if (StringUtils.isBlank(value))
				value = "FALSE";
			
			return MessageHelper.getOptionalMessage("AUDIT_PARAM_VALUE_" + value.toUpperCase(), locale);
		}
		else if (StringUtils.equals(property, "period"))
			return value + " ms";
		else
			return value;
	}
}
