/*
 * Formats a document-class search audit entry. The class id under lines[0].varValue is resolved
 * through DocumentClassService to its name, keeping the raw id when no class is found. Every other
 * entry whose value is neither blank nor "null" is copied through unchanged.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class SearchDocClassFormatter extends Formatter {

	private final String documentClassIdKey = "lines[0].varValue";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
		try {
			String documentClassId = map.get(documentClassIdKey);
			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
			// A missing or non-numeric id makes Long.valueOf throw, so the whole result becomes an
			// empty map.
			DocumentClass documentClass = documentClassService.get(Long.valueOf(documentClassId));
			
			if (documentClass != null) {
				formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.name(), documentClass.getName());
			} else {
				formattedMap.put(AuditParamsNames.DOC_CLASS_ID.name(), documentClassId);
			}
			// This removes the key from the caller's own map. The remaining entries follow HashMap
			// iteration order, which is unspecified.
			map.remove(documentClassIdKey);
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (!(StringUtils.isBlank(entry.getValue()) || "null".equals(entry.getValue()))) {
					formattedMap.put(entry.getKey(), entry.getValue());
				}
			}
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
