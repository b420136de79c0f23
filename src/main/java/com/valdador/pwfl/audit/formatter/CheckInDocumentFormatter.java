/*
 * Builds audit parameters for checking in a document. format describes the target either by
 * process and activity names or by document class. It then adds an optional file id and always
 * adds the description and comment, even when null. The document class is fetched through the
 * service returned by ServiceFactory. Any exception is logged and the whole result becomes an
 * empty map.
 */
package com.valdador.pwfl.audit.formatter;

import static com.valdador.pwfl.audit.util.AuditParamsNames.ACTIVITY_NAME;
import static com.valdador.pwfl.audit.util.AuditParamsNames.COMMENT;
import static com.valdador.pwfl.audit.util.AuditParamsNames.DOC_CLASS_ID;
import static com.valdador.pwfl.audit.util.AuditParamsNames.DOC_CLASS_NAME;
import static com.valdador.pwfl.audit.util.AuditParamsNames.FILE_ID;
import static com.valdador.pwfl.audit.util.AuditParamsNames.PROCESS_NAME;
import static com.valdador.pwfl.audit.util.AuditParamsNames.UPLOADED_FILE_DESCR;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class CheckInDocumentFormatter extends Formatter {

	private final String processIdKey = "processId";
	private final String activityIdKey = "activityId";
	private final String documentClassIdKey = "docclassId";
	private final String descriptionKey = "description";
	private final String commentKey = "comment";
	private final String fileIdKey = "fileId";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> parameters) {
		try {
			String processId = parameters.get(processIdKey);
			String activityId = parameters.get(activityIdKey);
			String description = parameters.get(descriptionKey);
			String comment = parameters.get(commentKey);
			String documentClassId = parameters.get(documentClassIdKey);
			String fileId = parameters.get(fileIdKey);

			LinkedHashMap<String, String> auditParams = new LinkedHashMap<String, String>();

			// The process/activity pair wins when both are non-blank; only otherwise is docclassId
			// consulted, so a request with processId, activityId and docclassId records no
			// document class.
			if (StringUtils.isNotBlank(processId) && StringUtils.isNotBlank(activityId)) {
				ActivityDef activityDef = new ActivityDef(processId, activityId);
				auditParams.put(PROCESS_NAME.toString(), activityDef.getProcessName());
				auditParams.put(ACTIVITY_NAME.toString(), activityDef.getActivityName());
			} else if (StringUtils.isNotBlank(documentClassId)) {
				DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
				// parseLong throws NumberFormatException for a non-numeric id such as "abc", which
				// lands in the catch and discards all entries.
				DocumentClass documentClass = documentClassService
						.get(Long.valueOf(Long.parseLong(documentClassId)));

				if (documentClass != null) {
					auditParams.put(DOC_CLASS_NAME.toString(), documentClass.getName());
				} else {
					auditParams.put(DOC_CLASS_ID.toString(), documentClassId);
				}
			}

			if (StringUtils.isNotBlank(fileId)) {
				auditParams.put(FILE_ID.toString(), fileId);
			}

			auditParams.put(UPLOADED_FILE_DESCR.toString(), description);
			auditParams.put(COMMENT.toString(), comment);

			return auditParams;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}

}
