/*
 * Names the link a search ran against, for the audit log. The id comes from the first search
 * line's value, is parsed as a long, and is resolved through the LinkService bean from
 * SpringContext. The link name is recorded, or the raw id if getLink returns null. Parse or lookup
 * failures are logged and give an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class SearchLinkFormatter extends Formatter {
	public static Logger log = Logger.getLogger(SearchLinkFormatter.class);
	
	private final String linkIdKey = "lines[0].varValue";
	
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {	
			String linkId = params.get(linkIdKey);
			
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			
			// The service bean is fetched from the Spring context on each call rather than held in
			// a field.
			Link link = ((LinkService)SpringContext.getBean(LinkService.class)).getLink(Long.valueOf(linkId));

			if (link != null)
				formattedMap.put(AuditParamsNames.LINK_NAME.toString(), link.getName());
			else
				formattedMap.put(AuditParamsNames.LINK_ID.toString(), linkId);
			
			return formattedMap;
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);

			return new LinkedHashMap<String, String>();
		}
	}
}
