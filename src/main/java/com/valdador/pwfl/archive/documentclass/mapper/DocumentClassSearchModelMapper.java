package com.valdador.pwfl.archive.documentclass.mapper;

import com.talrarex.database.DBManagement;
import com.talrarex.database.IndexTable;
import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableSearchModel;
import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableValueModel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/** The filters of a search in a document class as the audit and the export read them. */
@Component
public class DocumentClassSearchModelMapper {

	/** The searched values by index name (the filter's name, else the class's index of that id). */
	public Map<String, Object> getIndexFiltersAsMap(Long docClassId, List<DocumentSearchVariableSearchModel> indexFilters) {
		Map<String, Object> map = new LinkedHashMap<>();
		if (indexFilters == null) {
			return map;
		}
		for (DocumentSearchVariableSearchModel filter : indexFilters) {
			String name = filter.name();
			if (StringUtils.isBlank(name) && StringUtils.isNumeric(filter.id())) {
				IndexTable index = DBManagement.getIndex(filter.id());
				name = index != null && docClassId.equals(index.getDocclassId()) ? index.getIndexName() : filter.id();
			}
			map.put(StringUtils.defaultIfBlank(name, filter.id()), searched(filter.value()));
		}
		return map;
	}

	/** The owner searched ("author") and whether its column is shown ("showAuthor": "on" or ""). */
	public Map<String, Object> getAuthorFilters(DocumentSearchVariableSearchModel owner) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("author", owner == null || owner.value() == null ? null : owner.value().getValue());
		map.put("showAuthor", shown(owner) ? "on" : "");
		return map;
	}

	/** The dates searched ("dateStart", "dateFinish") and whether the date column is shown ("showDate": "on" or ""). */
	public Map<String, Object> getDateFilters(DocumentSearchVariableSearchModel date) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("dateStart", date == null || date.value() == null ? null : date.value().getFrom());
		map.put("dateFinish", date == null || date.value() == null ? null : date.value().getTo());
		map.put("showDate", shown(date) ? "on" : "");
		return map;
	}

	/** The further filters' values by their ids. */
	public Map<String, Object> getAdditionalFilters(List<DocumentSearchVariableSearchModel> additionalFilters) {
		Map<String, Object> map = new LinkedHashMap<>();
		if (additionalFilters != null) {
			for (DocumentSearchVariableSearchModel filter : additionalFilters) {
				map.put(filter.id(), searched(filter.value()));
			}
		}
		return map;
	}

	private static boolean shown(DocumentSearchVariableSearchModel filter) {
		return filter != null && filter.value() != null && filter.value().getExtraValueSearchModel() != null
				&& filter.value().getExtraValueSearchModel().isShowColumn();
	}

	/** The value, else the range as "from - to", else null. */
	private static String searched(DocumentSearchVariableValueModel value) {
		if (value == null) {
			return null;
		}
		if (StringUtils.isNotEmpty(value.getValue())) {
			return value.getValue();
		}
		if (StringUtils.isNotEmpty(value.getFrom()) || StringUtils.isNotEmpty(value.getTo())) {
			return StringUtils.defaultString(value.getFrom()) + " - " + StringUtils.defaultString(value.getTo());
		}
		return null;
	}
}
