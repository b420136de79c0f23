/*
 * Reports a deleted document-class association as an ordered three-entry audit map: association
 * id, base class, associated class. Any exception is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteDocumentClassAssociationFormatter extends Formatter {

	/**
	 * The input key uses "association_id" with an underscore, unlike the camel-case keys beside
	 * it.
	 */
	private static final String associationIdKey = "association_id";
	private static final String baseClassKey = "baseClass";
	private static final String associatedClassKey = "associatedClass";
	
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> jsonMap) {
		try {
			var associationId = jsonMap.get(associationIdKey);
			var baseClass = jsonMap.get(baseClassKey);
			var associatedClass = jsonMap.get(associatedClassKey);
			
			var formattedMap = new LinkedHashMap<String, String>();
			// All three entries are put without blank checks, so a missing input key still
			// appears, with a null value.
			formattedMap.put(AuditParamsNames.ASSOCIATION_ID.toString(), associationId);
			formattedMap.put(AuditParamsNames.BASE_CLASS.toString(), baseClass);
			formattedMap.put(AuditParamsNames.ASSOCIATED_CLASS.toString(), associatedClass);
			
			return formattedMap;
		} catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
	}

}
