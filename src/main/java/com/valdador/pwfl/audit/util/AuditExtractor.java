package com.valdador.pwfl.audit.util;

import com.valdador.pwfl.audit.object.ExportConfig;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Base extractor for audit exports. It gives translation helpers, and extract and close do
 * nothing.
 */
public class AuditExtractor {

	/** Current locale */
	private Locale locale;

	/** HashMap containing pairs "auditType" -> "translated auditType" */
	private HashMap<String, String> auditTypesTranslation;

	/**
	 * The locale is taken from the current thread's LocaleContextHolder when the extractor is
	 * built, so later locale changes do not affect it. The exportConfig argument is not stored.
	 */
	public AuditExtractor(ExportConfig exportConfig) {
		this.locale = LocaleContextHolder.getLocale();
		this.auditTypesTranslation = AuditTypes.getIdNamePairs();
	}

	/**
	 * Main extractor method. Does nothing here.
	 * 
	 * @throws Exception
	 */
	public void extract() throws Exception {

	}

	/**
	 * Closes the extractor instance
	 */
	public void close() {

	}

	/**
	 * Method for returning translation of the given <b>text</b>.
	 * 
	 * @param text
	 *            text to translate
	 * @return Text translation.
	 */
	public String getTextTranslation(String text) {
		// Returns whatever MessageHelper gives for a missing key. Nothing here supplies a
		// fallback.
		return MessageHelper.getOptionalMessage(text, locale);
	}

	/**
	 * Returns <b>auditType</b> translation.
	 * 
	 * @param auditType
	 *            audit type to translate
	 * @return Audit type translation.
	 */
	public String getAuditTypeTranslation(String auditType) {
		// Returns null for a type that is not in the id/name map.
		return auditTypesTranslation.get(auditType);
	}
};
