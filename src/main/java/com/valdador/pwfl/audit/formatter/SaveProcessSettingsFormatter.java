/*
 * Formats the audit entry for saved process settings: the process name first, then eight on/off
 * settings, each rendered as a localized message. The process definition id comes straight from
 * the parameters and is passed to ProcessDef without an engine lookup. The entries keep the
 * insertion order of the LinkedHashMap, which fixes the order in which they are listed. Every flag
 * goes through translateBooleanValue, which supplies a default for absent values before building
 * the message key. Any exception is logged and gives an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class SaveProcessSettingsFormatter extends Formatter {
	public static Logger log = Logger.getLogger(SaveProcessSettingsFormatter.class);
	
	/**
	 * Holds a process definition id, not an instance id, so no lookup in the workflow engine is
	 * made.
	 */
	private final String processDefIdKey = "procTypeId";
	private final String acceptTaskWithPasswordKey = "acceptTaskWithPassword";
	private final String showDocumentsPanelKey = "showDocumentsPanel";
	private final String showInfoPanelKey = "showInfoPanel";
	private final String showDescriptionPanelKey = "showDescriptionPanel";
	private final String showHistoryPanelKey = "showHistoryPanel";
	private final String showMapPanelKey = "showMapPanel";
	private final String futureTasksKey = "futureTasks";
	private final String notifsKey = "notifs";
	
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			String processDefId = params.get(processDefIdKey);
			String acceptTaskWithPassword = params.get(acceptTaskWithPasswordKey);
			String showDocumentsPanel = params.get(showDocumentsPanelKey);
			String showInfoPanel = params.get(showInfoPanelKey);
			String showDescriptionPanel = params.get(showDescriptionPanelKey);
			String showHistoryPanel = params.get(showHistoryPanelKey);
			String showMapPanel = params.get(showMapPanelKey);
			String futureTasks = params.get(futureTasksKey);
			String notifs = params.get(notifsKey);
			
			ProcessDef processDef = new ProcessDef(processDefId);
			// The locale is read once and shared by all eight translations.
			Locale locale = LocaleContextHolder.getLocale();
			
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), processDef.getProcessName());
			formattedMap.put(AuditParamsNames.ACCEPT_TASK_WITH_PASSWORD.toString(), translateBooleanValue(acceptTaskWithPassword, locale));
			formattedMap.put(AuditParamsNames.SHOW_DOCUMENTS_PANEL.toString(), translateBooleanValue(showDocumentsPanel, locale));
			formattedMap.put(AuditParamsNames.SHOW_INFO_PANEL.toString(), translateBooleanValue(showInfoPanel, locale));
			formattedMap.put(AuditParamsNames.SHOW_DESCRIPTION_PANEL.toString(), translateBooleanValue(showDescriptionPanel, locale));
			formattedMap.put(AuditParamsNames.SHOW_HISTORY_PANEL.toString(), translateBooleanValue(showHistoryPanel, locale));
			formattedMap.put(AuditParamsNames.SHOW_MAP_PANEL.toString(), translateBooleanValue(showMapPanel, locale));
			formattedMap.put(AuditParamsNames.FUTURE_TASKS.toString(), translateBooleanValue(futureTasks, locale));
			formattedMap.put(AuditParamsNames.NOTIFS.toString(), translateBooleanValue(notifs, locale));
			return formattedMap;
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);

			return new LinkedHashMap<String, String>();
		}
	}
	
	/**
	 * Maps a flag to the message AUDIT_PARAM_VALUE_ plus its upper-cased text: null or blank
	 * becomes FALSE, "true" becomes AUDIT_PARAM_VALUE_TRUE, and any other non-blank text such as
	 * "on" is used as given, giving AUDIT_PARAM_VALUE_ON.
	 */
	protected String translateBooleanValue(String value, Locale locale) {
		String booleanValue = getBooleanValue(value);

		return MessageHelper.getMessage("AUDIT_PARAM_VALUE_" + booleanValue.toUpperCase(), locale);
	}
	
	/**
	 * Blank covers null, empty and whitespace-only input; other values are not checked.
	 */
	private String getBooleanValue(String value) {
		if (StringUtils.isBlank(value))
			return "FALSE";
		else
			return value;
	}
}
