/*
 * Reshapes the parameters of a deactivate-user audit event: six entries are read by their raw keys
 * and written under AuditParamsNames labels in a fixed order, deactivated user first and process
 * assignment last.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class DeactivateUserFormatter extends Formatter {
	
	public static Logger log = Logger.getLogger(DeactivateUserFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> data) {
		
		// A key missing from data gives null rather than an error, while a null data map throws
		// NullPointerException.
		String deactivatedUsername = data.get("deactivatedUsername");
		String delegationUser = data.get("delegationUser");
		String notificationUser = data.get("notificationUser");
		String viewUser = data.get("viewUser");
		String reportUser = data.get("reportUser");
		String processAssignment = data.get("processAssignment");
		
		LinkedHashMap<String, String> newData = new LinkedHashMap<String, String>();
		newData.put(AuditParamsNames.DEACTIVATED_USERNAME.toString(), deactivatedUsername);
		newData.put(AuditParamsNames.DELEGATION_USER.toString(), delegationUser);
		newData.put(AuditParamsNames.NOTIFICATION_USER.toString(), notificationUser);
		newData.put(AuditParamsNames.VIEW_USER.toString(), viewUser);
		newData.put(AuditParamsNames.REPORT_USER.toString(), reportUser);
		newData.put(AuditParamsNames.PROCESS_ASSIGNMENT.toString(), processAssignment);
		
		return newData;
	}

}
