/*
 * Turns the link search model into VariableListForm lines: one for the link, then one or two for
 * each filter. These go to DBManagement.searchLinkCounted together with the user's name, the
 * archive date range, the chosen classes, paging and ordering.
 */
package com.valdador.pwfl.archive.links.service;

import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.DocumentData;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableSearchModel;
import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableValueModel;
import com.valdador.pwfl.archive.links.model.DocumentLinkDocumentClassSearchModel;
import com.valdador.pwfl.archive.links.model.DocumentLinkSearchModel;
import com.valdador.pwfl.search.CountedResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/** Runs the search of the link search page (SearchLinks.do) from the search form's model. */
@Service
public class DocumentLinksSearchServiceImpl implements DocumentLinksSearchService {

	@Override
	public CountedResult<DocumentData> search(Long linkId, DocumentLinkSearchModel searchModel, Long start, Long limit, long orderBy,
			long orderType) {
		List<VariableListForm> lines = new ArrayList<>();
		// The first line holds the link id as its value, with no name, operator or show flag.
		lines.add(line(null, linkId.toString(), null, null));
		if (searchModel.linkFilters() != null) {
			for (DocumentSearchVariableSearchModel filter : searchModel.linkFilters()) {
				DocumentSearchVariableValueModel value = filter.value();
				String show = value != null && value.getExtraValueSearchModel() != null && value.getExtraValueSearchModel().isShowColumn()
						? "on" : null;
				// A range is used only when no exact value is given, so an exact value wins over
				// from and to.
				if (value != null && StringUtils.isEmpty(value.getValue())
						&& (StringUtils.isNotEmpty(value.getFrom()) || StringUtils.isNotEmpty(value.getTo()))) {
					// a range: one condition an end, the column shown once
					boolean shown = false;
					// With from "10", to "20" and show "on", the first line is ">=" 10 shown and
					// the second is "<=" 20 not shown. With only to "20", that single line carries
					// the show flag.
					if (StringUtils.isNotEmpty(value.getFrom())) {
						lines.add(line(filter.id(), value.getFrom(), ">=", show));
						shown = true;
					}
					if (StringUtils.isNotEmpty(value.getTo())) {
						lines.add(line(filter.id(), value.getTo(), "<=", shown ? null : show));
					}
				} else {
					// A filter with no value still adds an "=" line whose value is null.
					lines.add(line(filter.id(), value == null ? null : value.getValue(), "=", show));
				}
			}
		}
		ArrayList<String> documentClasses = new ArrayList<>();
		// documentClasses must not be null, and each id goes in as a string.
		for (DocumentLinkDocumentClassSearchModel documentClass : searchModel.documentClasses()) {
			documentClasses.add(documentClass.id().toString());
		}
		DocumentSearchVariableSearchModel date = searchModel.addToArchiveDate();
		DocumentSearchVariableValueModel dates = date == null ? null : date.value();
		// A null start becomes 0, and a larger one is capped, so 5000000000 becomes 2147483647.
		int offset = start == null ? 0 : (int) Math.min(start, Integer.MAX_VALUE);
		// A limit of null, 0 or less, or above the int range becomes -1 (all rows), and 25 stays
		// 25.
		int pageSize = limit == null || limit <= 0 || limit > Integer.MAX_VALUE ? -1 : limit.intValue();
		// The order type goes before the order column, each cast to int, and a missing date model
		// gives null for both ends.
		return new DBManagement().searchLinkCounted(lines.toArray(new VariableListForm[0]), UserContext.current().getUser().getUserName(),
				dates == null ? null : dates.getFrom(), dates == null ? null : dates.getTo(), pageSize, offset, (int) orderType, (int) orderBy,
				documentClasses, false, true);
	}

	private static VariableListForm line(String name, String value, String operator, String show) {
		VariableListForm line = new VariableListForm();
		line.setVarName(name);
		line.setVarValue(value);
		line.setVarOperator(operator);
		line.setVarShow(show);
		return line;
	}
}
