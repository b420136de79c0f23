/*
 * Converts the raw parameters of an activate-user audit event into an ordered map keyed by
 * AuditParamsNames labels, so the activated user comes before the group to attach.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class ActivateUserFormatter extends Formatter {
	
	public static Logger log = Logger.getLogger(ActivateUserFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> data) {
		
		String activatedUsername = data.get("userId");
		String groupToAttach = data.get("groupToAttach");
		
		// A key absent from data gives a null value, which LinkedHashMap stores as it is.
		LinkedHashMap<String, String> newData = new LinkedHashMap<String, String>();
		newData.put(AuditParamsNames.ACTIVATED_USERNAME.toString(), activatedUsername);
		newData.put(AuditParamsNames.GROUP_TO_ATTACH.toString(), groupToAttach);
		
		return newData;
	}

}
