/*
 * Builds the details of a comment on an activity: the process and activity names resolved through
 * ActivityDef, then the comment text unchanged, in that order. Any exception is logged and an
 * empty map is returned.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class AddCommentToActivityFormatter extends Formatter {

	public static Logger log = Logger.getLogger(AddCommentToActivityFormatter.class);
	
	private final String processIdKey = "processId"; 
	private final String activityIdKey = "activityId";
	private final String commentKey = "comment";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> aMap) {
		try {
			String processId = aMap.get(processIdKey);
			String activityId = aMap.get(activityIdKey);
			String comment = aMap.get(commentKey);
			ActivityDef activityDef = new ActivityDef(processId, activityId);
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), activityDef.getProcessName());
			formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityDef.getActivityName());
			// A missing comment is stored as a null value rather than skipped, so the COMMENT
			// entry is present whenever formatting succeeds.
			formattedMap.put(AuditParamsNames.COMMENT.toString(), comment);
			return formattedMap;
		} 
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}
