/*
 * Formats the audit entry for checking in a document, choosing its context by priority. When both
 * process and activity ids are present, ActivityDef supplies the process and activity names.
 * Otherwise, if a document class id is present, the class name is recorded, or the raw id when the
 * lookup finds nothing. Description and comment are appended last in every successful result, even
 * when neither context applies.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CheckInDocumentFormatter extends Formatter {	
	public static Logger log = Logger.getLogger(CheckInDocumentFormatter.class); 
	
	private final String processIdKey 		= "processId";
	private final String activityIdKey 		= "activityId";
	private final String documentClassIdKey = "docclassId";
	private final String descriptionKey 	= "description";
	private final String commentKey 		= "comment";
	
	public LinkedHashMap<String,String> format(HashMap<String, String> data) {
		try{
			String processId 		= data.get(processIdKey);
			String activityId 		= data.get(activityIdKey);
			String description 		= data.get(descriptionKey);
			String comment 			= data.get(commentKey);
			String documentClassId 	= data.get(documentClassIdKey);
			LinkedHashMap<String,String> formattedMap = new LinkedHashMap<String,String>();
			// Both ids must be non-blank. Having only one of them falls through to the document
			// class branch, and the process context is dropped.
			if(StringUtils.isNotBlank(processId) && StringUtils.isNotBlank(activityId)){
				ActivityDef activityDef = new ActivityDef(processId, activityId);
				formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), activityDef.getProcessName());
				formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityDef.getActivityName());
			}	
			else if(StringUtils.isNotBlank(documentClassId)){
				DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();				
				// A non-numeric class id throws here and the catch block returns an empty map. A
				// null lookup result falls back to recording the id.
				DocumentClass documentClass 	= (DocumentClass) documentClassService.get(Long.valueOf(documentClassId));
				if(documentClass!=null){
					formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());				
				}
				else{
					formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), documentClassId);
				}				
			}
			formattedMap.put(AuditParamsNames.UPLOADED_FILE_DESCR.toString(), description);
			formattedMap.put(AuditParamsNames.COMMENT.toString(), comment);
			return formattedMap;
		}
		catch(Exception e){
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();	
	}	
}
