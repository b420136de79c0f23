/*
 * Builds audit rows for creating or editing a document view. The process name comes from
 * ProcessDef and the user's real name from AuditTools. The activity and document class names come
 * from the helpers below, which show a fixed localized message when their id is blank. The
 * descending flag defaults to OFF and is rendered through an "AUDIT_PARAM_VALUE_" message key,
 * while the view id, name, description, amount and regex pass through. Any exception is logged and
 * yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class UpsertDocumentViewFormatter extends Formatter{
	
	public static Logger log = Logger.getLogger(UpsertDocumentViewFormatter.class);

	private final String idKey = "documentViewId";
	private final String processDefIdKey = "proc_def_id";
	private final String nameKey = "document_view_name";
	private final String descriptionKey = "document_view_desc";
	private final String userIdKey = "user_id";
	/**
	 * The activity definition id is read under the key "task_def_id".
	 */
	private final String activityDefIdKey = "task_def_id";
	private final String documentClassIdKey = "doc_class_id";
	private final String isDescendingKey = "is_descending";
	private final String amountKey = "amount";
	private final String regexKey = "regex";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> parameters) {
		try {
			String id = parameters.get(idKey);
			String processDefId = parameters.get(processDefIdKey);
			String name = parameters.get(nameKey);
			String description = parameters.get(descriptionKey);
			String activityDefId = parameters.get(activityDefIdKey);
			String userId = parameters.get(userIdKey);
			String documentClassId = parameters.get(documentClassIdKey);
			String isDescending = parameters.get(isDescendingKey);
			String amount = parameters.get(amountKey);
			String regex = parameters.get(regexKey);
			
			// Built even when processDefId is missing; whatever its getProcessName returns is put
			// in the process row.
			ProcessDef process = new ProcessDef(processDefId);
			// The default keeps the toUpperCase call below from receiving null. A blank value
			// yields the key AUDIT_PARAM_VALUE_OFF, and "on" yields AUDIT_PARAM_VALUE_ON.
			if(StringUtils.isBlank(isDescending)) {
				isDescending = "OFF";
			}
			
			// Insertion order fixes row order. Unlike the other class lookups, the class row here
			// always uses the DOC_CLASS_NAME key, even when only the raw id is known.
			LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
			result.put(AuditParamsNames.DOCUMENT_VIEW_ID.toString(), id);
			result.put(AuditParamsNames.PROCESS_NAME.toString(), process.getProcessName());
			result.put(AuditParamsNames.DOCUMENT_VIEW_NAME.toString(), name);
			result.put(AuditParamsNames.DOCUMENT_VIEW_DESCR.toString(), description);
			result.put(AuditParamsNames.ACTIVITY_NAME.toString(), getActivityName(processDefId, activityDefId));
			result.put(AuditParamsNames.USER_NAME.toString(), AuditTools.getUserRealName(userId));
			result.put(AuditParamsNames.DOC_CLASS_NAME.toString(), getDocumentClassName(documentClassId));
			// The locale is read inline here rather than once at the top, as the helpers also read
			// it themselves.
			result.put(AuditParamsNames.IS_DESCENDING.toString(), MessageHelper.getMessage(new StringBuilder("AUDIT_PARAM_VALUE_").append(isDescending.toUpperCase()).toString(), LocaleContextHolder.getLocale()));
			result.put(AuditParamsNames.AMOUNT.toString(), amount);
			result.put(AuditParamsNames.REGEX.toString(), regex);
			return result;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}
	
	/**
	 * A blank activity id skips the lookup and returns a fixed localized message. Otherwise an
	 * empty ActivityDef resolves names from both the process and activity ids, so the process id
	 * is needed too.
	 */
	private String getActivityName(String processDefId, String activityDefId) {
		if(StringUtils.isBlank(activityDefId)) {
			Locale locale = LocaleContextHolder.getLocale();
			return MessageHelper.getMessage("Kazde", locale); 
		} else {
			ActivityDef activity = new ActivityDef();
			activity.resolveProcessAndActivityNames(processDefId, activityDefId);
			return activity.getActivityName();
		}
	}
	
	/**
	 * A blank id returns a fixed localized message. A non-numeric id makes Long.valueOf throw,
	 * which propagates to format's catch and empties the entry. An id the service does not find is
	 * returned as the raw string.
	 */
	private String getDocumentClassName(String documentClassId) {
		if(StringUtils.isBlank(documentClassId)) {
			Locale locale = LocaleContextHolder.getLocale();
			return MessageHelper.getMessage("Kazda", locale); 
		} else {
			DocumentClassService docClassService = ServiceFactory.getDocumentClassService();
			DocumentClass docClass= docClassService.get(Long.valueOf(documentClassId));
			
			if(docClass != null) {
				return docClass.getName();
			} else {
				return documentClassId;
			}
		}
	}

}
