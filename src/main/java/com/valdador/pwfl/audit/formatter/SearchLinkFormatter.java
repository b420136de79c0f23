/*
 * Formats a link search audit entry. The link id under lines[0].varValue is resolved through the
 * LinkService bean to the link name, or kept as LINK_ID when no link is returned. The searched
 * document classes and start and finish dates are re-keyed when non-blank. All four handled keys
 * are then removed from the caller's map. Every remaining entry whose value is neither blank nor
 * the text "null" is appended unchanged.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class SearchLinkFormatter extends Formatter {

	private final String linkIdKey = "lines[0].varValue";
	private final String searchedDocumentClassesKey = "searchedDocumentClasses";
	private final String dateStartKey = "dateStart";
	private final String dateFinishKey = "dateFinish";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			String linkId = map.get(linkIdKey);
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			LinkService linkService = SpringContext.getBean(LinkService.class);

			// A null or non-numeric linkId throws here, and the catch turns the whole result into
			// an empty map.
			Link link = linkService.getLink(Long.valueOf(linkId));
			if (link != null) {
				formattedMap.put(AuditParamsNames.LINK_NAME.toString(), link.getName());
			} else {
				formattedMap.put(AuditParamsNames.LINK_ID.toString(), linkId);
			}
			if (StringUtils.isNotBlank(map.get(searchedDocumentClassesKey))) {
				formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), map.get(searchedDocumentClassesKey));
			}
			if (StringUtils.isNotBlank(map.get(dateStartKey))) {
				formattedMap.put(AuditParamsNames.DATE_START.toString(), map.get(dateStartKey));
			}
			if (StringUtils.isNotBlank(map.get(dateFinishKey))) {
				formattedMap.put(AuditParamsNames.DATE_FINISH.toString(), map.get(dateFinishKey));
			}
			
			map.remove(linkIdKey);
			map.remove(searchedDocumentClassesKey);
			map.remove(dateStartKey);
			map.remove(dateFinishKey);
			
			// Example: leftovers q="abc", r="null" and s=" " add only q, after the fixed entries.
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (!(StringUtils.isBlank(entry.getValue()) || "null".equals(entry.getValue()))) {
					formattedMap.put(entry.getKey(), entry.getValue());
				}
			}
			
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
