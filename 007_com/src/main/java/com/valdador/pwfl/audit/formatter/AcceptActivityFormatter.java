/*
 * Converts the processId, activityId and checkForm request values into a process name, an activity
 * name and a localized check-form label, resolving the names through ActivityDef. Entries are
 * inserted in that order.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AcceptActivityFormatter extends Formatter {

	public static Logger log = Logger.getLogger(AcceptActivityFormatter.class);
	
	private final String processIdKey = "processId"; 
	private final String activityIdKey = "activityId";
	private final String checkFormKey = "checkForm";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> aMap) {
		try {
			String processId = aMap.get(processIdKey);
			String activityId = aMap.get(activityIdKey);
			String checkForm = aMap.get(checkFormKey);
			// A blank flag defaults to "FALSE" so a message key is still built. Example: "true" is
			// upper-cased into the key "AUDIT_PARAM_VALUE_TRUE".
			if (StringUtils.isBlank(checkForm)) {
				checkForm = "FALSE";
			} 
			ActivityDef activityDef = new ActivityDef(processId, activityId);
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), activityDef.getProcessName());
			formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityDef.getActivityName());
			formattedMap.put(AuditParamsNames.CHECK_FORM.toString(), MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(checkForm.toUpperCase())));
			return formattedMap;
		} 
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}
