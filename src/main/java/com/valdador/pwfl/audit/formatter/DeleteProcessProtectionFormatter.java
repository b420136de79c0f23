/*
 * Formats an audit event that names a user or group and a process definition. The process name
 * comes first, resolved by the private getProcessName, then the user entry, then the translated
 * group flag. Unlike the link and document class formatters, the real-name lookup runs only for
 * users, and a group's id is shown as given. Failures are logged and give an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DeleteProcessProtectionFormatter extends Formatter{
	
    public static Logger log = Logger.getLogger(DeleteProcessProtectionFormatter.class);
    
    private final String userIdKey = "userId";
    private final String isGroupKey = "isGroup";
    private final String processDefIdKey = "procTypeId";
    
    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> eventParams) {
        LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
        try{
            
            String userId = eventParams.get(userIdKey);
            String isGroup = eventParams.get(isGroupKey);
            String processDefId = eventParams.get(processDefIdKey);
            
            if(StringUtils.isBlank(isGroup)){
            	isGroup = "FALSE";
            }

            linkedHashMap.put(AuditParamsNames.PROCESS_NAME.toString(), getProcessName(processDefId));
            // Boolean.parseBoolean is true only for "true" in any case, so every other value,
            // including the "FALSE" default, takes the real-name lookup.
            if(Boolean.parseBoolean(isGroup)) {
                linkedHashMap.put(AuditParamsNames.USER_NAME.toString(), userId);
            }
            else {
            	linkedHashMap.put(AuditParamsNames.USER_NAME.toString(), AuditTools.getUserRealName(userId));
            }
            // The message key is built from the uppercased flag, and no locale argument is passed
            // to getOptionalMessage here.
            linkedHashMap.put(AuditParamsNames.IS_GROUP.toString(), MessageHelper.getOptionalMessage("AUDIT_PARAM_VALUE_".concat(isGroup.toUpperCase())));

        }
        catch(Exception e){
            log.error(e.getMessage(), e);
            return new LinkedHashMap<String, String>();
        }
        return linkedHashMap;
    }
    
    /**
     * Builds a ProcessDef for the id and returns its name directly, without the xpdl translation
     * step of the base class's two-argument getProcessName.
     */
    private String getProcessName(String processDefId){
    	ProcessDef processDef = new ProcessDef(processDefId);
    	return processDef.getProcessName();
    }
}
