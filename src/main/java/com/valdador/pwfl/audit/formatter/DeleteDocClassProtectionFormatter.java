/*
 * Formats the parameters of an audit entry that names a user or group and a document class into
 * ordered display pairs. The user id becomes the user's real name, the group flag becomes a
 * translated message, and the class id is resolved to the class name through the document class
 * service. When the service finds no class, the raw id is shown instead. Any exception is logged
 * and gives an empty map rather than a partial one.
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

public class DeleteDocClassProtectionFormatter extends Formatter{
	
    public static Logger log = Logger.getLogger(DeleteDocClassProtectionFormatter.class);
    
    private final String userIdKey = "userId";
    private final String isGroupKey = "isGroup";
    private final String documentClassIdKey = "docclassId";
    
    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> eventParams) {
        LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
        try{
            
            String userId = eventParams.get(userIdKey);
            String isGroup = eventParams.get(isGroupKey);
            String documentClassId = eventParams.get(documentClassIdKey);
            
            // A null or blank flag counts as false, so toUpperCase below always has a value and
            // the FALSE message is chosen.
            if(StringUtils.isBlank(isGroup)){
            	isGroup = "FALSE";
            }

            Locale locale = LocaleContextHolder.getLocale();

            linkedHashMap.put(AuditParamsNames.USER_NAME.toString(), AuditTools.getUserRealName(userId));
            // The key comes from the uppercased flag: "true" gives AUDIT_PARAM_VALUE_TRUE, and any
            // other text gives a key of its own.
            linkedHashMap.put(AuditParamsNames.IS_GROUP.toString(), MessageHelper.getOptionalMessage("AUDIT_PARAM_VALUE_".concat(isGroup.toUpperCase()), locale));
            
            DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
            // Long.valueOf throws NumberFormatException on a null or non-numeric id. The catch
            // then drops the user and group entries already put and returns an empty map.
            DocumentClass documentClass = documentClassService.get(Long.valueOf(documentClassId));
            
            // A class that does not resolve is shown by its id under a different key, so the map
            // holds either the name or the id, never both.
            if(documentClass != null){
            	linkedHashMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
            }
            else {
            	linkedHashMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), documentClassId);
            }

        }
        catch(Exception e){
            log.error(e.getMessage(), e);
            return new LinkedHashMap<String, String>();
        }
        return linkedHashMap;
    }
}
