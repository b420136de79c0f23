/*
 * Turns the raw audit parameters of a document-template addition into an ordered display map. The
 * process id is resolved through ProcessDef to a process name, while the template name and path
 * are copied as they are. Output order is process name, template name, template path.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class AddDocumentTemplateFormatter extends Formatter {	
	public static Logger log = Logger.getLogger(AddDocumentTemplateFormatter.class); 
	
	private final String processDefIdKey 	= "processId";
	private final String templateNameKey 	= "templateName";
	private final String templatePathKey 	= "templatePath";
	
	public LinkedHashMap<String,String> format(HashMap<String, String> data) {
		try{
			String processDefId = data.get(processDefIdKey);
			ProcessDef processDef = new ProcessDef(processDefId);
			
			LinkedHashMap<String,String> formattedMap = new LinkedHashMap<String,String>();
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), processDef.getProcessName());
			formattedMap.put(AuditParamsNames.DOCUMENT_TEMPLATE_NAME.toString(), data.get(templateNameKey));
			formattedMap.put(AuditParamsNames.DOCUMENT_TEMPLATE_PATH.toString(), data.get(templatePathKey));
			return formattedMap;
		}
		catch(Exception e){
			log.error(e.getMessage(), e);
		}
			return new LinkedHashMap<String, String>();
	}	
}
