/*
 * Produces audit rows for adding or editing an index on a link, following the same steps as the
 * document-class index formatter. The link comes from a LinkService bean taken from the Spring
 * context and is shown by name, or by its raw id when not found. The index type is localized, and
 * allowed values are added only for list-type indexes. Any exception is logged and replaced by an
 * empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class UpsertLinkIndexFormatter extends Formatter {
	
	public static Logger log = Logger.getLogger(UpsertLinkIndexFormatter.class);

	private final String linkIdKey = "linkId";
	private final String nameKey = "indexName";
	private final String descriptionKey = "indexDescription";
	private final String typeKey = "indexType";
	private final String valuesKey = "indexValue";
	private final String listType = "list";

	public UpsertLinkIndexFormatter() {

	}

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> parameters) {
		try {
			String linkId = parameters.get(linkIdKey);
			String indexName = parameters.get(nameKey);
			String description = parameters.get(descriptionKey);
			String type = parameters.get(typeKey);
			
			// Read once from Spring's thread-bound holder for the type translation.
			Locale locale = LocaleContextHolder.getLocale();

			LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
			
			// The bean is looked up on every call through SpringContext rather than through
			// ServiceFactory as the class formatters do.
			LinkService linkService = SpringContext.getBean(LinkService.class);
			// Long.valueOf throws for a null or non-numeric link id, and the catch then returns an
			// empty map. An empty String array is passed as the second argument.
			Link link = linkService.getLink(Long.valueOf(linkId), new String[0]);
			
			if (link != null) {
				result.put(AuditParamsNames.LINK_NAME.toString(), link.getName());
			} else {
				result.put(AuditParamsNames.LINK_ID.toString(), linkId);
			}

			result.put(AuditParamsNames.LINK_INDEX_NAME.toString(), indexName);
			result.put(AuditParamsNames.LINK_INDEX_DESCR.toString(), description);
			result.put(AuditParamsNames.LINK_INDEX_TYPE.toString(), translateType(type, locale));

			// Matches case-insensitively, while translateType matches exactly. So "LIST" adds a
			// values row but shows its type raw, and non-list types get no values key at all.
			if (StringUtils.equalsIgnoreCase(type, listType)) {
				String values = parameters.get(valuesKey);
				result.put(AuditParamsNames.LINK_INDEX_VALUES.toString(), values);
			}

			return result;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}

	/**
	 * Maps the five known type codes to message keys. Any other value, including null, is returned
	 * unchanged.
	 */
	private String translateType(String type, Locale locale) {
		if (StringUtils.equals(type, "integer")) {
			return MessageHelper.getMessage("Calkowity", locale);
		} else if (StringUtils.equals(type, "float")) {
			return MessageHelper.getMessage("Zmiennoprzecinkowy", locale);
		} else if (StringUtils.equals(type, "string")) {
			return MessageHelper.getMessage("Tekstowy", locale);
		} else if (StringUtils.equals(type, "date")) {
			return MessageHelper.getMessage("Data", locale);
		} else if (StringUtils.equals(type, "list")) {
			return MessageHelper.getMessage("Lista_wartosci", locale);
		} else
			return type;
	}

}
