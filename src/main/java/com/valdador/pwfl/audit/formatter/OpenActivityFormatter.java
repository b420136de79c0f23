/*
 * Builds the audit entry for opening an activity. The process and activity ids from the parameters
 * go into an ActivityDef, whose process name and activity name form a two-entry map in that order.
 * Any exception is logged and gives an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class OpenActivityFormatter extends Formatter {
	public static Logger log = Logger.getLogger(OpenActivityFormatter.class);
	
	/**
	 * The process id is read under "processKey", unlike the "processId" key used when saving an
	 * activity.
	 */
	private final String processIdKey = "processKey";
	private final String activityIdKey = "activityId";
	
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		ActivityDef activityDef = null;
		
		try {			
			String processId = params.get(processIdKey);
			String activityId = params.get(activityIdKey);

			activityDef = new ActivityDef(processId, activityId);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), activityDef.getProcessName());
			formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityDef.getActivityName());
			return formattedMap;
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);

			return new LinkedHashMap<String, String>();
		}
	}
}
