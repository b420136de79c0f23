/*
 * Formats an audit event about a document view of a process definition. The definition id is
 * resolved to a process name through ProcessDef, while the document view id is shown as given.
 * Errors are logged and produce an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class DeleteDocumentViewFormatter extends Formatter {
	
    public static Logger log = Logger.getLogger(DeleteDocumentViewFormatter.class);
    
    private final String documentViewIdKey = "documentViewId";
    private final String processDefIdKey = "procDefId";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> eventParams) {
        LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
        try{
            String documentViewId = eventParams.get(documentViewIdKey);
            String procDefId = eventParams.get(processDefIdKey);
            // Only the process id is resolved. The view id is never looked up, so an absent view
            // id is stored as a null value.
            ProcessDef processDef = new ProcessDef(procDefId);
            
            linkedHashMap.put(AuditParamsNames.PROCESS_NAME.toString(), processDef.getProcessName());
            linkedHashMap.put(AuditParamsNames.DOCUMENT_VIEW_ID.toString(), documentViewId);

        }
        catch(Exception e){
            log.error(e.getMessage(), e);
            return new LinkedHashMap<String, String>();
        }
        return linkedHashMap;
    }
}
