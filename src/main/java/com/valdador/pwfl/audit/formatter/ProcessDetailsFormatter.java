/*
 * Records the process name for a process-details audit event. The process instance id from the
 * parameters is resolved to its definition id through the Shark admin interface. A ProcessDef
 * built from that id supplies the single map entry, and any exception is logged and gives an empty
 * map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class ProcessDetailsFormatter extends Formatter {
	public static Logger log = Logger.getLogger(ProcessDetailsFormatter.class);
	
	private final String processIdKey = "ProcessId";
	
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		ProcessDef processDef = null;
		
		try {
			String processId = params.get(processIdKey);
			String processDefId = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessDefinitionId(processId);

			processDef = new ProcessDef(processDefId);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), processDef.getProcessName());
			return formattedMap;
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);

			return new LinkedHashMap<String, String>();
		}
	}
}
