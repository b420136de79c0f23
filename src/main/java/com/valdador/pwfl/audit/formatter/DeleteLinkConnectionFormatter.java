/*
 * Formats an audit event about a connection of a link. The link id is looked up through the
 * LinkService bean taken from the Spring context and shown by name, or by id when the lookup
 * returns null. The connection id follows, copied unchanged. A null or non-numeric link id makes
 * Long.valueOf throw, and the catch turns that into an empty map after logging.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class DeleteLinkConnectionFormatter extends Formatter{
	
    public static Logger log = Logger.getLogger(DeleteLinkConnectionFormatter.class);
    
    private final String linkIdKey = "linkId";
    private final String connectionIdKey = "connectionId";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> eventParams) {
        LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
        try{
            String linkId = eventParams.get(linkIdKey);

            LinkService linkService = SpringContext.getBean(LinkService.class);
            Link link = linkService.getLink(Long.valueOf(linkId));
            
            if(link != null){
                linkedHashMap.put(AuditParamsNames.LINK_NAME.toString(), link.getName());
            }
            else{
            	linkedHashMap.put(AuditParamsNames.LINK_ID.toString(), linkId);
            }
            // The connection id is taken straight from the event without any lookup and is placed
            // after the link entry.
            linkedHashMap.put(AuditParamsNames.LINK_CONNECTION_ID.toString(), eventParams.get(connectionIdKey));
        }
        catch(Exception e){
            log.error(e.getMessage(), e);
            return new LinkedHashMap<String, String>();
        }
        return linkedHashMap;
    }
}
