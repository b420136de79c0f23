/*
 * Turns the process id and activity id of an audit event into the process name and activity name.
 * Both names are read from one ActivityDef built from the two ids. An exception while building or
 * reading it is logged and returns an empty map, so the entry then shows no parameters at all.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class DeleteDocumentFromProcessFormatter extends Formatter{
	
    public static Logger log = Logger.getLogger(DeleteDocumentFromProcessFormatter.class);
    
    private final String processIdKey = "processId";
    private final String activityIdKey = "activityId";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> eventParams) {
        LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
        try{
            String processId = eventParams.get(processIdKey);
            String activityId = eventParams.get(activityIdKey);
            
            ActivityDef activityDef = new ActivityDef(processId, activityId);

            // The map keeps insertion order, so the process name is listed before the activity
            // name.
            linkedHashMap.put(AuditParamsNames.PROCESS_NAME.toString(), activityDef.getProcessName());
            linkedHashMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityDef.getActivityName());
        }
        catch(Exception e){
            log.error(e.getMessage(), e);
            return new LinkedHashMap<String, String>();
        }
        return linkedHashMap;
    }
}
