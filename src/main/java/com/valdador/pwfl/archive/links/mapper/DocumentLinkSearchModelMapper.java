package com.valdador.pwfl.archive.links.mapper;

import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableSearchModel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class DocumentLinkSearchModelMapper {

	/**
	 * The searched values of the link's indexes as the audit keeps them: by the filter's name (its id when it has
	 * none), the value, or the range as "from - to".
	 */
	public Map<String, Object> getFiltersMap(List<DocumentSearchVariableSearchModel> filters) {
		Map<String, Object> map = new LinkedHashMap<>();
		if (filters == null) {
			return map;
		}
		for (DocumentSearchVariableSearchModel filter : filters) {
			if (filter.value() == null) {
				continue;
			}
			String key = StringUtils.defaultIfBlank(filter.name(), filter.id());
			if (StringUtils.isNotEmpty(filter.value().getValue())) {
				map.put(key, filter.value().getValue());
			} else if (StringUtils.isNotEmpty(filter.value().getFrom()) || StringUtils.isNotEmpty(filter.value().getTo())) {
				map.put(key, StringUtils.defaultString(filter.value().getFrom()) + " - " + StringUtils.defaultString(filter.value().getTo()));
			}
		}
		return map;
	}
}
