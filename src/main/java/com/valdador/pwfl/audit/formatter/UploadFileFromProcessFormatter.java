/*
 * Turns the raw parameters of a file-upload audit entry into display rows. The process and
 * activity names come from an ActivityDef built from the two ids. The document class is shown by
 * name when the service finds it, or by its raw id otherwise, and the upload description is passed
 * through unchanged. Any exception is logged and yields an empty map, including the one
 * Long.valueOf throws for a missing or non-numeric class id.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class UploadFileFromProcessFormatter extends Formatter{
	
	public static Logger log = Logger.getLogger(UploadFileFromProcessFormatter.class);

	private final String processIdKey = "processId";
	private final String activityIdKey = "activityId";
	private final String documentClassIdKey = "documentClassId";
	private final String descriptionIdKey = "description";

	public UploadFileFromProcessFormatter() {
		
	}
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> parameters) {
		try {
			String processId = parameters.get(processIdKey);
			String activityId = parameters.get(activityIdKey);
			String documentClassId = parameters.get(documentClassIdKey);
			
			ActivityDef activity = new ActivityDef(processId, activityId);
			
			// The LinkedHashMap keeps insertion order, so rows are listed as process, activity,
			// class, then description.
			LinkedHashMap<String, String> result = new LinkedHashMap<>();
			result.put(AuditParamsNames.PROCESS_NAME.toString(), activity.getProcessName());
			result.put(AuditParamsNames.ACTIVITY_NAME.toString(), activity.getActivityName());
			
			DocumentClassService docClassService = ServiceFactory.getDocumentClassService();
			DocumentClass docClass= docClassService.get(Long.valueOf(documentClassId));
			
			// When the service returns null, the row key switches to DOC_CLASS_ID so the entry
			// still identifies the class by its number.
			if(docClass != null) {
				result.put(AuditParamsNames.DOC_CLASS_NAME.toString(), docClass.getName());
			} else {
				result.put(AuditParamsNames.DOC_CLASS_ID.toString(), documentClassId);
			}
				
			result.put(AuditParamsNames.UPLOADED_FILE_DESCR.toString(), parameters.get(descriptionIdKey));
			
			return result;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}

}
