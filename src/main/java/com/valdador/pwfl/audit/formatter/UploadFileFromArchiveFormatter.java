/*
 * Formats the audit entry for a file uploaded from the archive. The document class is looked up
 * through the DocumentClassService from ServiceFactory to show its name, and the upload
 * description is copied as given. Any exception is logged and gives an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class UploadFileFromArchiveFormatter extends Formatter {
	public static Logger log = Logger.getLogger(UploadFileFromArchiveFormatter.class);
	
	private final String documentClassIdKey = "docclassId";
	private final String descriptionIdKey = "description";
	
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {	
			String documentClassId = params.get(this.documentClassIdKey);
			
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			
			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
			// A missing or non-numeric id makes Long.valueOf throw, ending in the empty map from
			// the catch.
			DocumentClass documentClass = documentClassService.get(Long.valueOf(documentClassId));

			// An unknown class is recorded by its raw id under a separate key in place of the
			// name.
			if (documentClass != null)
				formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
			else
				formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), documentClassId);

			// The description is copied even when absent, so this entry can hold null.
			formattedMap.put(AuditParamsNames.UPLOADED_FILE_DESCR.toString(), params.get(descriptionIdKey));

			return formattedMap;
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);

			return new LinkedHashMap<String, String>();
		}
	}
}
