/*
 * Builds the audit map for accepting many tasks at once. The process and activity ids come from a
 * semicolon-joined parameter and are resolved to names through ActivityDef. An optional numeric
 * view id is translated to a view name through the Spring-managed ViewService, and the
 * accept-from-all-pages flag becomes a message localized for the current locale. The button name
 * and accepted-task count are copied as given, and any failure, such as a missing pair, is logged
 * and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.view.ViewService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

@Slf4j
public class AcceptManyActivitiesFormatter extends Formatter {

	private final String viewIdKey = "viewId";
	private final String processActivityPairKey = "processActivityIds";
	private final String buttonNameKey = "acceptButtonActionName";
	private final String isAcceptFromAllPagesKey = "acceptFromAllPages";
	private final String numberOfAcceptedTasksKey = "numberOfAcceptedTasks";
	/**
	 * The service is fetched from the Spring context once per formatter instance, when the
	 * instance is constructed.
	 */
	private final ViewService viewService = SpringContext.getBean(ViewService.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			String processActivityPair = params.get("processActivityIds");
			// Only the first two segments are read, so "P1;A1" gives process P1 and activity A1. A
			// value without ";" throws ArrayIndexOutOfBoundsException, and a missing one throws
			// NullPointerException; both end in the empty map.
			String[] processActivityPairTable = processActivityPair.split(";");
			ActivityDef activityDef = new ActivityDef(processActivityPairTable[0], processActivityPairTable[1]);
			String isAcceptFromAllPages = validateBooleanParam(params.get("acceptFromAllPages"));

			Locale locale = LocaleContextHolder.getLocale();
			LinkedHashMap<String, String> formatedParams = new LinkedHashMap<>();
			String viewId = params.get("viewId");
			// The view entry is added only for a non-blank, all-digit id, so "12" is looked up
			// while "abc" or "-5" is skipped and the map starts with the process name. A digit
			// string beyond the long range throws and gives the empty map.
			if (StringUtils.isNotBlank(viewId) && StringUtils.isNumeric(viewId)) {
				formatedParams.put(AuditParamsNames.VIEW_NAME.toString(),
						this.viewService.getViewTranslation(Long.valueOf(Long.parseLong(viewId)),
								TranslatedFieldType.NAME));
			}
			formatedParams.put(AuditParamsNames.PROCESS_NAME.toString(), activityDef.getProcessName());
			formatedParams.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityDef.getActivityName());
			formatedParams.put(AuditParamsNames.BUTTON_NAME.toString(), params.get("acceptButtonActionName"));
			formatedParams.put(AuditParamsNames.NUMBER_OF_ACCEPTED_TASKS.toString(), params.get("numberOfAcceptedTasks"));
			formatedParams.put(AuditParamsNames.ACCEPT_FROM_ALL_PAGES.toString(),
					MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(isAcceptFromAllPages.toUpperCase()), locale,
							new Object[0]));
			return formatedParams;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<>();
	}

	/**
	 * Returns "FALSE" for null, empty or whitespace-only input, and any other value unchanged.
	 * Upper-casing is left to the caller when it builds the message key.
	 */
	private String validateBooleanParam(String param) {
		if (StringUtils.isBlank(param)) {
			return "FALSE";
		}
		return param;
	}

}
