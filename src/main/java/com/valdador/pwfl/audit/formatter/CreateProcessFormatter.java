/*
 * Looks up a workflow process definition in its XPDL package through XpdlPackageManager and
 * records the process and package names for the audit log.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class CreateProcessFormatter extends Formatter {	
	public static Logger log = Logger.getLogger(CreateProcessFormatter.class); 
	
	private final String processDefIdKey= "processId";
	private final String packageIdKey 	= "processPackageId";	
	
	public LinkedHashMap<String,String> format(HashMap<String, String> data) {
		org.enhydra.shark.xpdl.elements.Package pack = null;
		WorkflowProcess wp = null;
		try{	
			String processDefId = data.get(processDefIdKey);
			String packageId	= data.get(packageIdKey);
			pack = XpdlPackageManager.getInstance().getPackage(packageId);
										
			LinkedHashMap<String,String> formattedMap = new LinkedHashMap<String,String>();		
			// An unknown package is not an error here, and the method returns the empty map
			// normally. Any exception raised while reading the process is logged and also gives an
			// empty map.
			if(pack != null){
				wp 				= pack.getWorkflowProcess(processDefId);
				formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), wp.getName());	
				formattedMap.put(AuditParamsNames.PACKAGE_NAME.toString(), pack.getName());	
			}			
			return formattedMap;
		}
		catch(Exception e){
			log.error(e.getMessage(), e);
		}
			return new LinkedHashMap<String, String>();	
	}	
}
