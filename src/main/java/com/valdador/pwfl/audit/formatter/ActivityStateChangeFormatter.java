/*
 * Resolves the process and activity ids of a request through ActivityDef into an ordered map of
 * the process name, then the activity name; on any exception it logs and returns an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class ActivityStateChangeFormatter extends Formatter {

	public static Logger log = Logger.getLogger(ActivityStateChangeFormatter.class);
	
	/**
	 * These keys start upper-case, unlike the lower-case keys of AddCommentToActivityFormatter;
	 * map lookup is case-sensitive, so a differently cased key yields null.
	 */
	private final String processIdKey = "ProcessId"; 
	private final String activityIdKey = "ActivityId";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> aMap) {
		try {			
			String processId = aMap.get(processIdKey);
			String activityId = aMap.get(activityIdKey);			

			ActivityDef activityDef = new ActivityDef(processId, activityId);
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), activityDef.getProcessName());
			formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityDef.getActivityName());
			return formattedMap;
		} 
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}
