/*
 * Builds audit display rows for creating or updating an action attached to a document class. The
 * class id is resolved to a name through the document class service, falling back to the raw id.
 * The action's source and type codes are mapped to localized messages for the current locale. The
 * last row is either a URL or a process name, depending on the action type. Any failure, such as a
 * non-numeric class id, is logged and produces an empty map instead of propagating.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class UpsertDocClassActionFormatter extends Formatter{
	
	public static Logger log = Logger.getLogger(UpsertDocClassActionFormatter.class);

	private final String docclassIdKey = "docclassId";
	private final String nameKey = "actionName";
	private final String sourceKey = "actionSource";
	private final String typeKey = "actionType";
	/**
	 * The value under this key holds either a URL or a process definition id; format decides which
	 * from the action type.
	 */
	private final String processOrUrlKey = "actionProcess";
	/**
	 * Matched case-insensitively in format but exactly in translateType. So "RunScript" still gets
	 * a URL row, while its type row shows the code unchanged.
	 */
	private final String runScriptType = "runScript";
	
	public UpsertDocClassActionFormatter() {
		
	}
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> parameters) {
		try {
			String docClassId = parameters.get(docclassIdKey);
			String actionName = parameters.get(nameKey);
			String actionSource = parameters.get(sourceKey);
			String actionType = parameters.get(typeKey);
			String actionProcessOrUrl = parameters.get(processOrUrlKey);
			
			// Read once from Spring's thread-bound locale holder and passed to both translators,
			// so every message in the entry uses the same locale.
			Locale locale = LocaleContextHolder.getLocale();
			
			LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
			
			DocumentClassService docClassService = ServiceFactory.getDocumentClassService();
			// Long.valueOf throws for a null or non-numeric id. Control then jumps to the catch
			// block and the whole entry comes back empty.
			DocumentClass docClass= docClassService.get(Long.valueOf(docClassId));
			
			if(docClass != null) {
				result.put(AuditParamsNames.DOC_CLASS_NAME.toString(), docClass.getName());
			} else { 
				result.put(AuditParamsNames.DOC_CLASS_ID.toString(), docClassId);
			}
			
			result.put(AuditParamsNames.DOC_CLASS_ACTION_NAME.toString(), actionName);
			result.put(AuditParamsNames.DOC_CLASS_ACTION_SOURCE.toString(), translateSource(actionSource, locale));
			result.put(AuditParamsNames.DOC_CLASS_ACTION_TYPE.toString(), translateType(actionType, locale));	
			
			// script actions carry a URL, the others a process definition id
			if(StringUtils.equalsIgnoreCase(actionType, runScriptType)) {
				result.put(AuditParamsNames.URL_ADDRESS.toString(), actionProcessOrUrl);
			} else {
				result.put(AuditParamsNames.PROCESS_NAME.toString(), getProcessName(actionProcessOrUrl));
			}

			return result;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}
	
	/**
	 * Maps each of the seven known source codes to a message key. Any other code, including null,
	 * is returned as given, so the row is never dropped. For example, "attachDocument" yields the
	 * message for its key, while "manual" yields "manual".
	 */
	private String translateSource(String source, Locale locale) {
		if(StringUtils.equals(source, "newDocumentInProcess")) {
			return MessageHelper.getMessage("Dodanie_nowego_dokumentu_z_poziomu_procesu", locale);
		} else if(StringUtils.equals(source, "newDocumentInArchive")) {
			return MessageHelper.getMessage("Dodanie_nowego_dokumentu_z_poziomu_archiwum", locale);
		} else if(StringUtils.equals(source, "changeProcessData")) {
			return MessageHelper.getMessage("Zmiana_danych_w_procesie", locale);
		} else if(StringUtils.equals(source, "attachDocument")) {
			return MessageHelper.getMessage("Podlaczenie_dokumentu_z_archiwum", locale);
		} else if(StringUtils.equals(source, "dettachDocument")) {
			return MessageHelper.getMessage("Odlaczenie_dokumentu", locale);
		} else if(StringUtils.equals(source, "deleteDocumentFromArchive")) {
			return MessageHelper.getMessage("Usuniecie_dokumentu", locale);
		} else if(StringUtils.equals(source, "expireDocument")) {
			return MessageHelper.getMessage("Wygasniecie_dokumentu", locale);
		} else 
			return source;
	} 
	
	/**
	 * Uses the same pattern for the three known action types. Matching is exact and
	 * case-sensitive, and unknown or null types pass through unchanged.
	 */
	private String translateType(String type, Locale locale) {
		if(StringUtils.equals(type, "createNewProcess")) {
			return MessageHelper.getMessage("Utworzenie_nowego_procesu", locale);
		} else if(StringUtils.equals(type, "rewriteIdxFromProcessToDoc")) {
			return MessageHelper.getMessage("Przepisanie_indeksow_z_procesu_do_dokumentu", locale);
		} else if(StringUtils.equals(type, "runScript")) {
			return MessageHelper.getMessage("Uruchomienie_skryptu", locale);
		} else 
			return type;
	}
	
	/**
	 * Builds a ProcessDef from the definition id and returns its process name. It is reached only
	 * for actions whose type is not the script type.
	 */
	private String getProcessName(String processDefId) {
		ProcessDef process = new ProcessDef(processDefId);
		return process.getProcessName();
	}

}
