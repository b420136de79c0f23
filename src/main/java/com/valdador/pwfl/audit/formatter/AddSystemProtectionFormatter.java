/*
 * Formats a system module permission audit entry as the user's real name, a localized group flag
 * and the module identifier. Any exception is logged and an empty map is returned.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class AddSystemProtectionFormatter extends Formatter{
	public static Logger log = Logger.getLogger(AddSystemProtectionFormatter.class); 
	
	private final String userIdKey 			= "userName";
	private final String isGroupKey 		= "isGroup";
	private final String moduleIdKey 		= "systemModule";
	
	public LinkedHashMap<String,String> format(HashMap<String, String> data) {
		try{
			String userId 			= data.get(userIdKey);
			String isGroup 			= data.get(isGroupKey);
			String moduleId 		= data.get(moduleIdKey);
			// A blank or missing isGroup becomes FALSE before toUpperCase, which gives the key
			// AUDIT_PARAM_VALUE_FALSE.
			if(StringUtils.isBlank(isGroup)){
				isGroup = "FALSE";
			}
			Locale locale = LocaleContextHolder.getLocale();
			LinkedHashMap<String,String> formattedMap = new LinkedHashMap<String,String>();
			// Unlike the process permission formatter, the group flag does not change this line:
			// the id is always resolved through getUserRealName, even for a group.
			formattedMap.put(AuditParamsNames.USER_NAME.toString(), AuditTools.getUserRealName(userId));	
			formattedMap.put(AuditParamsNames.IS_GROUP.toString(), MessageHelper.getOptionalMessage("AUDIT_PARAM_VALUE_".concat(isGroup.toUpperCase()),locale)); /*zamiana wartosci parametru TRUE/FALSE na wiadomosc w aktualnym jezyku uzytkownika */
			// The module id is stored unresolved under the module name label.
			formattedMap.put(AuditParamsNames.SYSTEM_MODULE_NAME.toString(), moduleId);
			return formattedMap;
		}
		catch(Exception e){
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
	
}
