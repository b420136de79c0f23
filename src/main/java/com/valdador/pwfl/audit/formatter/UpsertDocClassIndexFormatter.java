/*
 * Produces audit rows for adding or editing an index on a document class. The class id becomes a
 * name when the service finds it, otherwise it is shown as the raw id. The index name and
 * description pass through, the type code is localized for the current locale, and the allowed
 * values are added only for list-type indexes. Any exception, such as a non-numeric class id, is
 * logged and replaced by an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class UpsertDocClassIndexFormatter extends Formatter{
	
	public static Logger log = Logger.getLogger(UpsertDocClassIndexFormatter.class);
	
	private final String docclassIdKey = "docclassId";
	private final String nameKey = "indexName";
	private final String descriptionKey = "indexDescription";
	private final String typeKey = "indexType";
	private final String valuesKey = "indexValue";
	private final String listType = "list";
	
	public UpsertDocClassIndexFormatter() {
		
	}
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> parameters) {
		try {
			String docClassId = parameters.get(docclassIdKey);
			String indexName = parameters.get(nameKey);
			String description = parameters.get(descriptionKey);
			String type = parameters.get(typeKey);
			
			// Taken from Spring's thread-bound locale holder and used only for the type
			// translation.
			Locale locale = LocaleContextHolder.getLocale();
			
			LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
			
			DocumentClassService docClassService = ServiceFactory.getDocumentClassService();
			// A null or non-numeric id makes Long.valueOf throw, which empties the whole entry
			// through the catch block.
			DocumentClass docClass = docClassService.get(Long.valueOf(docClassId));
			
			if(docClass != null) {
				result.put(AuditParamsNames.DOC_CLASS_NAME.toString(), docClass.getName());
			} else {
				result.put(AuditParamsNames.DOC_CLASS_ID.toString(), docClassId);
			}
			
			result.put(AuditParamsNames.DOC_CLASS_INDEX_NAME.toString(), indexName);
			result.put(AuditParamsNames.DOC_CLASS_INDEX_DESCR.toString(), description);	
			result.put(AuditParamsNames.DOC_CLASS_INDEX_TYPE.toString(), translateType(type, locale));
				
			// Non-list indexes get no values row at all rather than a null entry. The check
			// ignores case while translateType does not, so "LIST" gets a values row but its type
			// row shows "LIST" raw.
			if(StringUtils.equalsIgnoreCase(type, listType)) {
				String values = parameters.get(valuesKey);
				result.put(AuditParamsNames.DOC_CLASS_INDEX_VALUES.toString(), values);
			}
			
			return result;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}
	
	/**
	 * Maps the five known type codes to message keys by exact comparison. Any other value,
	 * including null, is returned unchanged.
	 */
	private String translateType(String type, Locale locale) {
		if(StringUtils.equals(type, "integer")) {
			return MessageHelper.getMessage("Calkowity", locale);
		} else if(StringUtils.equals(type, "float")) {
			return MessageHelper.getMessage("Zmiennoprzecinkowy", locale);
		} else if(StringUtils.equals(type, "string")) {
			return MessageHelper.getMessage("Tekstowy", locale);
		} else if(StringUtils.equals(type, "date")) {
			return MessageHelper.getMessage("Data", locale);
		} else if(StringUtils.equals(type, "list")) {
			return MessageHelper.getMessage("Lista_wartosci", locale);
		} else 
			return type;
	}

}
