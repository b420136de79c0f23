/*
 * Reports a deleted document template as the process name, resolved for the current locale,
 * followed by the template id. Any exception is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.i18n.LocaleContextHolder;

@Slf4j
public class DeleteDocumentTemplateFormatter extends Formatter {

    /**
     * The field is named for a process definition id, but the input key it reads is "processId".
     */
    private final String processDefIdKey = "processId";
    private final String templateIdKey = "docTemplateId";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> jsonMap) {
        try {
            var processDefId = jsonMap.get(processDefIdKey);

            var locale = LocaleContextHolder.getLocale();
            // A new I18Nxpdl is created for each call from the request locale and handed to the
            // inherited getProcessName.
            var xpdl = new I18Nxpdl(locale);

            var formattedMap = new LinkedHashMap<String, String>();

            formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), getProcessName(processDefId, xpdl));
            // The template id is copied as is, null included, with no blank check.
            formattedMap.put(AuditParamsNames.DOCUMENT_TEMPLATE_ID.toString(), jsonMap.get(templateIdKey));

            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }


}
