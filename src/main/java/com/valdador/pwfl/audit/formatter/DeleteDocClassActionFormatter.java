/*
 * Formats the deletion of a document class action. The class id is resolved to the class name, or
 * kept under the ID label when the service returns null, and the action id is appended unresolved.
 * Any exception is logged and an empty map is returned.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class DeleteDocClassActionFormatter extends Formatter {	
	public static Logger log = Logger.getLogger(DeleteDocClassActionFormatter.class); 
	
	private final String docclassIdKey 	= "docclassId";
	private final String actionIdKey 	= "actionId";
	
	public LinkedHashMap<String,String> format(HashMap<String, String> data) {
		try{			
			String docclassId = data.get(docclassIdKey);							
			LinkedHashMap<String,String> formattedMap = new LinkedHashMap<String,String>();
			// A null or non-numeric docclassId makes Long.valueOf throw, so the result is then an
			// empty map.
			DocumentClass documentClass 	= ServiceFactory.getDocumentClassService().get(Long.valueOf(docclassId));
			if(documentClass!=null){
				formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
				
			}
			else{
				formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), docclassId);
			}	
			formattedMap.put(AuditParamsNames.DOC_CLASS_ACTION_ID.toString(), data.get(actionIdKey));
			return formattedMap;
		}
		catch(Exception e){
			log.error(e.getMessage(), e);
		}
			return new LinkedHashMap<String, String>();	
	}	
}
