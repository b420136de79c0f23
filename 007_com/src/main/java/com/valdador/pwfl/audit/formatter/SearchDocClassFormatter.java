/*
 * Names the document class a search ran against, for the audit log. The class id is read from the
 * first search line's value parameter, parsed as a long, and looked up through the document class
 * service. The class name is recorded, or the raw id when the service returns null. A missing or
 * non-numeric id throws inside the try, so the result is then an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class SearchDocClassFormatter extends Formatter {
	public static Logger log = Logger.getLogger(SearchDocClassFormatter.class);
	
	/**
	 * The key addresses the value of the first search line only; any further lines are ignored.
	 */
	private final String documentClassIdKey = "lines[0].varValue";
	
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {	
			String documentClassId = params.get(documentClassIdKey);
			
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			
			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
			DocumentClass documentClass = (DocumentClass)documentClassService.get(Long.valueOf(documentClassId));

			if (documentClass != null)
				formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
			else
				formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), documentClassId);
			
			return formattedMap;
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);

			return new LinkedHashMap<String, String>();
		}
	}
}
