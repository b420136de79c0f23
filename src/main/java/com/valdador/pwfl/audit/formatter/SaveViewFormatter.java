/*
 * Formats the audit entry for a saved search view. The view id, name and description are copied as
 * given, and three flags become localized messages. Each flag is first defaulted by
 * validateBooleanParam, so the upper-casing never sees a null. Any exception is logged and gives
 * an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class SaveViewFormatter extends Formatter {
	public static Logger log = Logger.getLogger(SaveViewFormatter.class);
	
	private final String viewIdKey = "viewId";
	private final String nameKey = "searchViewName";
	private final String descriptionKey = "searchViewDescr";
	private final String showFormOnResultKey = "showFormOnResult";
	private final String showSearchResultOnResultKey = "showSearchResultOnResult";
	private final String acceptManyTasksKey = "acceptManyTasks";
	
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			String showFormOnResult = params.get(showFormOnResultKey);
			String showSearchResultOnResult = params.get(showSearchResultOnResultKey);
			String acceptManyTasks = params.get(acceptManyTasksKey);
			
			// Must run before the toUpperCase calls below; an absent flag would otherwise throw a
			// NullPointerException there.
			showFormOnResult = validateBooleanParam(showFormOnResult);
			showSearchResultOnResult = validateBooleanParam(showSearchResultOnResult);
			acceptManyTasks = validateBooleanParam(acceptManyTasks);
			
			Locale locale = LocaleContextHolder.getLocale();
			
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			// Id, name and description are copied even when absent, so their entries can hold
			// null.
			formattedMap.put(AuditParamsNames.VIEW_ID.toString(), params.get(viewIdKey));
			formattedMap.put(AuditParamsNames.VIEW_NAME.toString(), params.get(nameKey));
			formattedMap.put(AuditParamsNames.VIEW_DESCR.toString(), params.get(descriptionKey));
			// Each flag picks its message key by its text: "true" looks up AUDIT_PARAM_VALUE_TRUE
			// and a blank flag looks up AUDIT_PARAM_VALUE_FALSE.
			formattedMap.put(AuditParamsNames.VIEW_SHOW_FORM.toString(), MessageHelper.getMessage("AUDIT_PARAM_VALUE_" + showFormOnResult.toUpperCase(), locale));
			formattedMap.put(AuditParamsNames.VIEW_SHOW_SEARCH.toString(), MessageHelper.getMessage("AUDIT_PARAM_VALUE_" + showSearchResultOnResult.toUpperCase(), locale));
			formattedMap.put(AuditParamsNames.VIEW_ACCEPT_MANY_TASKS.toString(), MessageHelper.getMessage("AUDIT_PARAM_VALUE_" + acceptManyTasks.toUpperCase(), locale));
			return formattedMap;
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);

			return new LinkedHashMap<String, String>();
		}
	}
	
	/**
	 * Returns "FALSE" for null, empty or whitespace-only input and the input unchanged otherwise.
	 */
	private String validateBooleanParam(String param) {
		if (StringUtils.isBlank(param))
			return "FALSE";
		else
			return param;
	}
}
