/*
 * Maps an edit-deactivated-user audit event to an ordered map holding only the deactivated
 * username and process assignment under AuditParamsNames labels; any other input keys are dropped.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class EditDeactivatedUserFormatter extends Formatter {
	
	public static Logger log = Logger.getLogger(EditDeactivatedUserFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> data) {
		
		String deactivatedUsername = data.get("deactivatedUsername");
		String processAssignment = data.get("processAssignment");
		
		// Insertion order fixes the output order, and a missing input is stored as a null value.
		LinkedHashMap<String, String> newData = new LinkedHashMap<String, String>();
		newData.put(AuditParamsNames.DEACTIVATED_USERNAME.toString(), deactivatedUsername);
		newData.put(AuditParamsNames.PROCESS_ASSIGNMENT.toString(), processAssignment);
		
		return newData;
	}

}
