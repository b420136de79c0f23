/*
 * Records a document template added to a process. The inherited getProcessName turns the process
 * id into a name, using an I18Nxpdl built for the locale from LocaleContextHolder. The template
 * name and path are copied unchanged, and failures are logged with an empty map returned.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.i18n.LocaleContextHolder;

@Slf4j
public class AddDocumentTemplateFormatter extends Formatter{

	private final String processDefIdKey = "processId";
	private final String templateNameKey = "templateName";
	private final String templatePathKey = "templatePath";
	
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			// The process is looked up by the value stored under the "processId" key.
			final String processDefId = params.get(processDefIdKey);
			
			Locale locale = LocaleContextHolder.getLocale();
			I18Nxpdl i18Nxpdl = new I18Nxpdl(locale);
			
			LinkedHashMap<String, String> formatedParams = new LinkedHashMap<>();
			formatedParams.put(AuditParamsNames.PROCESS_NAME.toString(), getProcessName(processDefId, i18Nxpdl));
			formatedParams.put(AuditParamsNames.DOCUMENT_TEMPLATE_NAME.toString(),	params.get(templateNameKey));
			formatedParams.put(AuditParamsNames.DOCUMENT_TEMPLATE_PATH.toString(), params.get(templatePathKey));
			return formatedParams;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}
