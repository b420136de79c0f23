/*
 * Formats an audit event that names a user or group and a link. The user id becomes a real name
 * through AuditTools, and the group flag becomes a message in the locale held by
 * LocaleContextHolder. The link id is resolved through the LinkService bean to its name, or kept
 * as the id when the link is not found. Entries go in that order, which is the display order. Any
 * exception is logged and returns an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class DeleteLinkProtectionFormatter extends Formatter {
	
    public static Logger log = Logger.getLogger(DeleteLinkProtectionFormatter.class);
    
    private final String userIdKey = "userId";
    private final String isGroupKey = "isGroup";
    private final String linkIdKey = "linkId";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> eventParams) {
        LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
        try{
            String userId = eventParams.get(userIdKey);
            String isGroup = eventParams.get(isGroupKey);
            String linkId = eventParams.get(linkIdKey);
            
            // A null or blank flag defaults to "FALSE", which keeps toUpperCase off null and
            // selects the FALSE message.
            if(StringUtils.isBlank(isGroup)){
            	isGroup = "FALSE";
            }

            Locale locale = LocaleContextHolder.getLocale();

            linkedHashMap.put(AuditParamsNames.USER_NAME.toString(), AuditTools.getUserRealName(userId));
            // The key is built from the uppercased flag, so "true" gives AUDIT_PARAM_VALUE_TRUE.
            linkedHashMap.put(AuditParamsNames.IS_GROUP.toString(), MessageHelper.getOptionalMessage("AUDIT_PARAM_VALUE_".concat(isGroup.toUpperCase()), locale));

    		LinkService linkService = SpringContext.getBean(LinkService.class);
    		// If Long.valueOf fails here, the user and group entries already added are lost,
    		// because the catch returns a new empty map.
    		Link link = linkService.getLink(Long.valueOf(linkId));

            if(link != null){
                linkedHashMap.put(AuditParamsNames.LINK_NAME.toString(), link.getName());
            }
            else {
            	linkedHashMap.put(AuditParamsNames.LINK_ID.toString(), linkId);
            }
        }
        catch(Exception e){
            log.error(e.getMessage(), e);
            return new LinkedHashMap<String, String>();
        }
        return linkedHashMap;
    }
}
