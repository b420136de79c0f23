/*
 * Describes a change to process permissions for the audit log. It names the process definition,
 * shows the user or group, and turns the group flag and the four permission flags into messages
 * looked up by the prefix AUDIT_PARAM_VALUE_ plus the upper-cased value. Group entries keep the
 * identifier as given, while user entries are resolved to a real name through AuditTools. Any
 * exception is logged and an empty map is returned.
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

public class AddProcessProtectionFormatter extends Formatter{
	public static Logger log = Logger.getLogger(AddProcessProtectionFormatter.class); 
	
	private final String userIdKey 			= "userName";
	private final String isGroupKey 		= "isGroup";
	private final String processDefIdKey 	= "procTypeId";
	private final String viewProcessKey 	= "viewProcess";
	private final String createProcessKey 	= "createProcess";
	private final String deleteProcessKey 	= "deleteProcess";
	private final String statsProcessKey 	= "statsProcess";
	
	public LinkedHashMap<String,String> format(HashMap<String, String> data) {
		try{
			String userId 			= data.get(userIdKey);
			String isGroup 			= data.get(isGroupKey);
			String processDefId 	= data.get(processDefIdKey);
			String viewProcess 		= data.get(viewProcessKey);
			String createProcess 	= data.get(createProcessKey);
			String deleteProcess 	= data.get(deleteProcessKey);
			String statsProcess 	= data.get(statsProcessKey);
			// isBlank also catches empty and whitespace-only values, so the group message key
			// built below always ends in a non-blank value.
			if(StringUtils.isBlank(isGroup)){
				isGroup = "FALSE";
			}			
			LinkedHashMap<String,String> formattedMap = new LinkedHashMap<String,String>();
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), getProcessName(processDefId));	
			// parseBoolean is true only for "true" in any letter case; any other text, such as
			// "yes", takes the real-name branch, while that same text still forms the message key.
			if(Boolean.parseBoolean(isGroup)){
				formattedMap.put(AuditParamsNames.USER_NAME.toString(), userId);
			}
			else{
				formattedMap.put(AuditParamsNames.USER_NAME.toString(), AuditTools.getUserRealName(userId));
			}
			formattedMap.put(AuditParamsNames.IS_GROUP.toString(), MessageHelper.getOptionalMessage("AUDIT_PARAM_VALUE_".concat(isGroup.toUpperCase())));
			// A missing permission flag counts as not granted, so it defaults to FALSE
			// before the toUpperCase call.
			formattedMap.put(AuditParamsNames.VIEW_PROCESS.toString(), MessageHelper.getOptionalMessage("AUDIT_PARAM_VALUE_".concat(StringUtils.defaultString(viewProcess, "FALSE").toUpperCase())));
			// defaultString replaces only null, so an empty flag stays empty and yields the bare
			// prefix as the key.
			formattedMap.put(AuditParamsNames.CREATE_PROCESS.toString(), MessageHelper.getOptionalMessage("AUDIT_PARAM_VALUE_".concat(StringUtils.defaultString(createProcess, "FALSE").toUpperCase())));
			formattedMap.put(AuditParamsNames.DELETE_PROCESS.toString(), MessageHelper.getOptionalMessage("AUDIT_PARAM_VALUE_".concat(StringUtils.defaultString(deleteProcess, "FALSE").toUpperCase())));
			formattedMap.put(AuditParamsNames.PROCESS_STATS.toString(), MessageHelper.getOptionalMessage("AUDIT_PARAM_VALUE_".concat(StringUtils.defaultString(statsProcess, "FALSE").toUpperCase())));
			return formattedMap;
		}
		catch(Exception e){
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
	
	/**
	 * The name lookup is delegated to a new ProcessDef built from the definition id.
	 */
	private String getProcessName(String processDefId){
		ProcessDef processDef = new ProcessDef(processDefId);		
		return processDef.getProcessName();		
	}	
}
