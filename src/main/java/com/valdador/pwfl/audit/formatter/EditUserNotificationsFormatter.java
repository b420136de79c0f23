/*
 * Reads a JSON object from the event's records parameter and takes its processDefId and lang
 * fields. The process id is turned into a process name through ProcessDef, and the language is
 * shown as given. A missing parameter, malformed JSON or an absent field makes a call throw, and
 * the catch logs it and returns an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class EditUserNotificationsFormatter extends Formatter{
	
    public static Logger log = Logger.getLogger(EditUserNotificationsFormatter.class);
    
    private final String jsonKey = "records";
    private final String processDefIdKey = "processDefId";
    private final String langKey = "lang";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> eventParams) {
        LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
        try{
        	JsonObject jsonObject = getRecord(eventParams);
        	// Gson's getAsJsonPrimitive returns null for a missing field, so the following
        	// getAsString throws and the catch returns an empty map.
        	String processDefId = jsonObject.getAsJsonPrimitive(processDefIdKey).getAsString();
        	String lang = jsonObject.getAsJsonPrimitive(langKey).getAsString();
        	
        	ProcessDef processDef = new ProcessDef(processDefId);

            linkedHashMap.put(AuditParamsNames.PROCESS_NAME.toString(), processDef.getProcessName());
            linkedHashMap.put(AuditParamsNames.LANGUAGE.toString(), lang);
        }
        catch(Exception e){
            log.error(e.getMessage(), e);
            return new LinkedHashMap<String, String>();
        }
        return linkedHashMap;
    }
    
    /**
     * The value must be a JSON object. A JSON array or primitive makes getAsJsonObject throw
     * IllegalStateException, which is handled by the catch in format.
     */
    private JsonObject getRecord(HashMap<String, String> eventParams){
    	String json = eventParams.get(jsonKey);
    	
    	JsonParser jsonParser = new JsonParser();
    	
    	return jsonParser.parse(json).getAsJsonObject();
    }
}
