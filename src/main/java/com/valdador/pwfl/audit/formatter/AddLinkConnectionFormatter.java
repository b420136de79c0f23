/*
 * Resolves the link id and document class id of an audit entry into names. When a lookup returns
 * null, the raw id is written under the matching ID label instead. The link comes from the
 * Spring-managed LinkService and the class from the document class service that ServiceFactory
 * supplies.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class AddLinkConnectionFormatter extends Formatter {	
	public static Logger log = Logger.getLogger(AddLinkConnectionFormatter.class); 
	
	private final String linkIdKey 			= "linkId";
	private final String documentClassIdKey = "docClassId";
	
	public LinkedHashMap<String,String> format(HashMap<String, String> data) {
		try{
			String linkId 			= data.get(linkIdKey);
			String documentClassId 	= data.get(documentClassIdKey);
			LinkedHashMap<String,String> formattedMap = new LinkedHashMap<String,String>();
			// Long.valueOf throws on a null or non-numeric id, and the catch then drops the whole
			// map, so either bad id yields an empty result.
			Link link 	= SpringContext.getBean(LinkService.class).getLink(Long.valueOf(linkId));
			if(link!=null){
				formattedMap.put(AuditParamsNames.LINK_NAME.toString(), link.getName());
			}
			else{
				// Name and id use different labels, so the result shows which of the two cases
				// applied.
				formattedMap.put(AuditParamsNames.LINK_ID.toString(), linkId);
			}
			
			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();			
			DocumentClass documentClass 	= documentClassService.get(Long.valueOf(documentClassId));
			if(documentClass!=null){
				formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
			}
			else{
				formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), documentClassId);
			}
			
			return formattedMap;
		}
		catch(Exception e){
			log.error(e.getMessage(), e);
		}
			return new LinkedHashMap<String, String>();	
	}	
}
