/*
 * Converts the first process/activity pair and the accept button name from the request into a
 * process name, an activity name and a button name, resolving the names through ActivityDef.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class AcceptManyActivitiesFormatter extends Formatter {

	public static Logger log = Logger.getLogger(AcceptManyActivitiesFormatter.class);

	private final String processActivityPairKey = "processActivityIds";
	private final String buttonNameKey = "acceptButtonActionName";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> aMap) {
		try {
			String processActivityPair = aMap.get(processActivityPairKey);
			// processIdActivityIds is read as "processId;activityId". Example: "p1;a7" gives
			// process "p1" and activity "a7", and only the first two elements are used. A missing
			// value or a value without ";" throws, and that is caught to return an empty map.
			String[] processActivityPairTable = processActivityPair.split(";");
			ActivityDef activityDef = new ActivityDef(processActivityPairTable[0], processActivityPairTable[1]);
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), activityDef.getProcessName());
			formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityDef.getActivityName());
			// Copied unchanged, so a missing button name is stored as null.
			formattedMap.put(AuditParamsNames.BUTTON_NAME.toString(), aMap.get(buttonNameKey));
			return formattedMap;
		} 
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}
