/*
 * Builds the audit display entries for a removed document template: the name of the process it
 * belongs to, then the template id as given. Any exception is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class DeleteDocumentTemplateFormatter extends Formatter {
	
    public static Logger log = Logger.getLogger(DeleteDocumentTemplateFormatter.class);
    
    /**
     * The process id is read from "processId", while DeleteDocumentViewFormatter reads
     * "procDefId", so each formatter must match the keys its own event sends.
     */
    private final String processDefIdKey = "processId";
    private final String templateIdKey = "docTemplateId";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> eventParams) {
        LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
        try{
            String processDefId = eventParams.get(processDefIdKey);
            ProcessDef processDef = new ProcessDef(processDefId);

            linkedHashMap.put(AuditParamsNames.PROCESS_NAME.toString(), processDef.getProcessName());            
            // The template id is copied without lookup. A missing key still creates the
            // DOCUMENT_TEMPLATE_ID entry, with a null value.
            linkedHashMap.put(AuditParamsNames.DOCUMENT_TEMPLATE_ID.toString(), eventParams.get(templateIdKey));
        }
        catch(Exception e){
            log.error(e.getMessage(), e);
            return new LinkedHashMap<String, String>();
        }
        return linkedHashMap;
    }
}
