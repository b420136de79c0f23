/*
 * Builds the audit entries for an edit of document indexes: the document class and the file id. A
 * non-blank class id is looked up through the document class service to show its name. If the
 * lookup finds nothing, the raw id is shown. Blank values are left out of the output altogether.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class EditDocumentIndexesFormatter extends Formatter {

	private final String documentClassIdKey = "docclassId";
	private final String fileIdKey = "fileId";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> valuesMap) {
		try {
			String fileId = valuesMap.get(fileIdKey);
			String documentClassId = valuesMap.get(documentClassIdKey);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			// A blank or missing class id skips the service lookup and adds no class entry.
			if (StringUtils.isNotBlank(documentClassId)) {
				DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
				// A class id that is not a valid long makes Long.valueOf throw. The catch then
				// returns an empty map, so even a valid file id is lost.
				DocumentClass documentClass = documentClassService.get(Long.valueOf(documentClassId));
				// When no class is found, the raw id is recorded so the audit still names which
				// class was meant.
				if(documentClass != null) {
					formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
				} else {
					formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), documentClassId);
				}
			}
			// The file id is added after the class entry, so it always appears second when both
			// are present.
			if (StringUtils.isNotBlank(fileId)) {
				formattedMap.put(AuditParamsNames.FILE_ID.toString(), fileId);
			}
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<>();
	}

}
