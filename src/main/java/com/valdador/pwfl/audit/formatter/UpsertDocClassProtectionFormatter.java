/*
 * Builds audit rows for granting or changing a user's or group's rights on a document class. Four
 * flag parameters are normalized so that blanks read as FALSE. Each flag then becomes a message
 * key: "AUDIT_PARAM_VALUE_" followed by its upper-cased value. The user identifier is resolved
 * through AuditTools, and the class id becomes a name or stays a raw id. Any exception is logged
 * and leaves an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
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

public class UpsertDocClassProtectionFormatter extends Formatter{
	
	public static Logger log = Logger.getLogger(UpsertDocClassProtectionFormatter.class);
	
	/**
	 * The value read under "userName" is what gets passed to AuditTools.getUserRealName as the
	 * user identifier.
	 */
	private final String userIdKey = "userName";
	private final String isGroupKey = "isGroup";
	private final String documentClassIdKey = "docclassId";
	private final String rightLevelKey = "rightLevel";
	private final String addDocumentKey = "addDocument";
	private final String printingRightKey = "printingRight";
	private final String conditionRightKey = "conditionRight";

	public UpsertDocClassProtectionFormatter() {
		
	}
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> parameters) {
		try {
			String userId = parameters.get(userIdKey);
			String isGroup = parameters.get(isGroupKey);
			String documentClassId = parameters.get(documentClassIdKey);
			String rightLevel = parameters.get(rightLevelKey);
			String addDocument = parameters.get(addDocumentKey);
			String printingRight = parameters.get(printingRightKey);
			String conditionRight = parameters.get(conditionRightKey);
			
			// This normalization must come before the toUpperCase calls below. A missing flag
			// would otherwise throw there, and the catch block would empty the whole result.
			isGroup = validateBooleanParam(isGroup);
			addDocument = validateBooleanParam(addDocument);
			printingRight = validateBooleanParam(printingRight);
			conditionRight = validateBooleanParam(conditionRight);
			
			Locale locale = LocaleContextHolder.getLocale();
			
			LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
			
			result.put(AuditParamsNames.USER_NAME.toString(), AuditTools.getUserRealName(userId));
			// For example, isGroup "true" gives the key AUDIT_PARAM_VALUE_TRUE, and a missing
			// isGroup gives AUDIT_PARAM_VALUE_FALSE. This row uses getOptionalMessage, while the
			// three flag rows further down use getMessage.
			result.put(AuditParamsNames.IS_GROUP.toString(), MessageHelper.getOptionalMessage(new StringBuilder("AUDIT_PARAM_VALUE_").append(isGroup.toUpperCase()).toString(), locale));
			
			DocumentClassService docClassService = ServiceFactory.getDocumentClassService();
			// A null or non-numeric class id throws here after the user and group rows are built.
			// Those rows are discarded along with the rest when the catch returns an empty map.
			DocumentClass docClass = docClassService.get(Long.valueOf(documentClassId));
			
			if(docClass != null) {
				result.put(AuditParamsNames.DOC_CLASS_NAME.toString(), docClass.getName());
			} else {
				result.put(AuditParamsNames.DOC_CLASS_ID.toString(), documentClassId);
			}
				
			// The rights rows are inserted after the class row, so the LinkedHashMap lists them in
			// that order.
			result.put(AuditParamsNames.RIGHT_LEVEL.toString(), translateRightLevel(rightLevel, locale));
			result.put(AuditParamsNames.ADD_DOCUMENT.toString(), MessageHelper.getMessage(new StringBuilder("AUDIT_PARAM_VALUE_").append(addDocument.toUpperCase()).toString(), locale));
			result.put(AuditParamsNames.PRINT_DOCUMENT.toString(), MessageHelper.getMessage(new StringBuilder("AUDIT_PARAM_VALUE_").append(printingRight.toUpperCase()).toString(), locale));
			result.put(AuditParamsNames.CONDITION_RIGHT.toString(), MessageHelper.getMessage(new StringBuilder("AUDIT_PARAM_VALUE_").append(conditionRight.toUpperCase()).toString(), locale));
			
			return result;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}
	
	/**
	 * Blank means null, empty or whitespace-only under commons-lang3. Those values become "FALSE";
	 * any other text, such as "yes", is kept as is and upper-cased by the caller.
	 */
	private String validateBooleanParam(String param) {
		if(StringUtils.isBlank(param)) {
			return "FALSE";
		} else {
			return param;
		}
	}
	
	/**
	 * Maps the three known levels to message keys by exact match. Other values, including null,
	 * are returned unchanged.
	 */
	private String translateRightLevel(String rightLevel, Locale locale) {
		if(StringUtils.equals(rightLevel, "read")) {
			return MessageHelper.getMessage("Odczyt", locale);
		} else if(StringUtils.equals(rightLevel, "modify")) {
			return MessageHelper.getMessage("Modyfikacja", locale);
		} else if(StringUtils.equals(rightLevel, "delete")) {
			return MessageHelper.getMessage("Usuwanie", locale);
		} else 
			return rightLevel;
	}

}
