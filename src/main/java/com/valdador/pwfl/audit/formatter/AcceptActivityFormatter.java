/*
 * Turns the raw parameters of one accepted activity into an ordered audit map. ActivityDef
 * resolves the process and activity ids to names, the check-form flag becomes a localized message,
 * and the action name passes through unchanged. Any exception while building the map is logged,
 * and an empty map is returned instead of a partial one.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;

@Slf4j
public class AcceptActivityFormatter extends Formatter {
	private final String processIdKey = "processId";
	private final String activityIdKey = "activityId";
	private final String checkFormKey = "checkForm";
	private final String actionNameKey = "actionName";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			String processId = params.get(processIdKey);
			String activityId = params.get(activityIdKey);
			String checkForm = params.get(checkFormKey);
			String actionName = params.get(actionNameKey);
			// A missing or blank flag is replaced by "FALSE", so toUpperCase below never sees
			// null.
			if (StringUtils.isBlank(checkForm)) {
				checkForm = "FALSE";
			}
			ActivityDef activityDef = new ActivityDef(processId, activityId);
			LinkedHashMap<String, String> formatedParams = new LinkedHashMap<>();
			formatedParams.put(AuditParamsNames.PROCESS_NAME.toString(), activityDef.getProcessName());
			formatedParams.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityDef.getActivityName());
			// The flag is upper-cased before it is added to the key, so "true" and "TRUE" both
			// look up AUDIT_PARAM_VALUE_TRUE.
			formatedParams.put(AuditParamsNames.CHECK_FORM.toString(),
					MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(checkForm.toUpperCase())));
			formatedParams.put(AuditParamsNames.ACTIONNAME.toString(), actionName);
			return formatedParams;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<>();
	}

}
