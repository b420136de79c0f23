/*
 * Runs a document-class search through DocumentSearch. The service turns the form model into
 * VariableListForm lines for the index filters, then chains the date, owner, additional-filter,
 * newest-only, order and paging restrictions onto the search. Next it lists the page and counts
 * all matches. Filters whose id is an index of another class, or not numeric, are dropped. When an
 * attachedStatus filter is present, each listed document is then checked against
 * pm_activity_document over a separate JDBC connection.
 */
package com.valdador.pwfl.archive.documentclass.service;

import com.talrarex.database.DBManagement;
import com.talrarex.database.IndexTable;
import com.talrarex.database.files.DocumentSearch;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.struts.form.VariableListForm;
import com.valdador.pwfl.archive.documentclass.model.DocumentClassSearchModel;
import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableSearchModel;
import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableValueModel;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/** Builds the archive's document search (DocumentSearch) from the search form's model, as the search page does. */
@Service
public class DocumentClassSearchServiceImpl implements DocumentClassSearchService {

	@Override
	public CountedResult<ExtendedDocumentData> search(Long docClassId, DocumentClassSearchModel searchModel, Long start, Long limit,
			Long orderBy, long orderType) {
		List<VariableListForm> lines = new ArrayList<>();
		// The first line names the class searched; each index condition follows it.
		lines.add(line("DocClassId", null, null, docClassId.toString(), null, null));
		if (searchModel.indexFilters() != null) {
			for (DocumentSearchVariableSearchModel filter : searchModel.indexFilters()) {
				IndexTable index = StringUtils.isNumeric(filter.id()) ? DBManagement.getIndex(filter.id()) : null;
				// Skips index filters that point at a missing index or at an index of another
				// class, so they cannot widen the search beyond docClassId.
				if (index == null || !docClassId.equals(index.getDocclassId())) {
					continue;
				}
				DocumentSearchVariableValueModel value = filter.value();
				String show = shown(filter) ? "on" : null;
				// A range applies only when the single value is empty and at least one end is
				// given; otherwise the filter becomes an equality, even if the value is null.
				if (value != null && StringUtils.isEmpty(value.getValue()) && (StringUtils.isNotEmpty(value.getFrom()) || StringUtils.isNotEmpty(value.getTo()))) {
					// a range of a number or a date: one condition an end, the column shown once
					if (StringUtils.isNotEmpty(value.getFrom())) {
						lines.add(line(index.getIndexName(), filter.id(), index.getIndexType(), value.getFrom(), ">=", show));
					}
					if (StringUtils.isNotEmpty(value.getTo())) {
						// For from "10" and to "20" this gives ">= 10" with the show flag and "<=
						// 20" without it. With only to "20", the "<=" line carries the flag
						// itself.
						lines.add(line(index.getIndexName(), filter.id(), index.getIndexType(), value.getTo(), "<=",
								StringUtils.isNotEmpty(value.getFrom()) ? null : show));
					}
				} else {
					lines.add(line(index.getIndexName(), filter.id(), index.getIndexType(), value == null ? null : value.getValue(), "=", show));
				}
			}
		}
		DocumentSearch search = new DocumentSearch(SessionUtils.getLoggedUserName(), 0L).addIndexes(lines.toArray(new VariableListForm[0]));
		// addIndexes may return null; the result is then a count of 0 with no documents.
		if (search == null) {
			return new CountedResult<>(0, Collections.<ExtendedDocumentData>emptyList());
		}
		DocumentSearchVariableSearchModel date = searchModel.addToArchiveDate();
		search = search.addDates(from(date), to(date), shown(date));
		DocumentSearchVariableSearchModel owner = searchModel.owner();
		search = search.addAuthorRestriction(owner == null || owner.value() == null ? null : owner.value().getValue(), shown(owner));
		boolean allVersions = false;
		boolean attachedStatus = false;
		boolean versionRange = false;
		if (searchModel.additionalFilters() != null) {
			for (DocumentSearchVariableSearchModel filter : searchModel.additionalFilters()) {
				String value = filter.value() == null ? null : filter.value().getValue();
				// Switching on a String throws NullPointerException when a filter's id is null.
				// Ids not listed here fall to default and are ignored.
				switch (filter.id()) {
				case "version":
					// Giving either end of a version range also keeps older versions, through the
					// check below.
					versionRange = StringUtils.isNotEmpty(from(filter)) || StringUtils.isNotEmpty(to(filter));
					search.addBetweenVersions(from(filter), to(filter), shown(filter));
					break;
				case "documentState":
					search.addDocumentStateRestriction(value, shown(filter));
					break;
				case "checkoutDate":
					search.addCheckOutDates(from(filter), to(filter), shown(filter));
					break;
				case "checkOutUser":
					search.addCheckOutUserRestriction(value, shown(filter));
					break;
				case "comment":
					search.addCommentRestriction(value, shown(filter));
					break;
				case "orgFileName":
					search.addOrgFileNameRestriction(value, shown(filter));
					break;
				case "showAllVersions":
					// Matches "on" or "true" in any case, or a shown column. If several such
					// filters are sent, the last one decides.
					allVersions = "on".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value) || shown(filter);
					break;
				case "attachedStatus":
					attachedStatus = true;
					break;
				default:
				}
			}
		}
		if (!allVersions && !versionRange) {
			search = search.addOnlyNewestRestriction();
		}
		if (orderBy != null && orderBy > 0) {
			// The column number is passed on shifted by one, so orderBy 2 orders by column 3.
			// orderBy null or 0 leaves the order unset.
			search = search.addOrder((int) orderType, orderBy.intValue() + 1);
		}
		// Caps start at the int range: 5000000000 becomes 2147483647.
		int offset = start == null ? 0 : (int) Math.min(start, Integer.MAX_VALUE);
		// Null, zero, negative or over-int limits become 0, which the interface describes as
		// returning all documents. A limit of 25 stays 25.
		int pageSize = limit == null || limit <= 0 || limit > Integer.MAX_VALUE ? 0 : limit.intValue();
		search = search.addLimitOffset(pageSize, offset);
		List<ExtendedDocumentData> documents = search.list();
		if (attachedStatus) {
			markAttached(documents);
		}
		// The count covers all matches, not just the page that was listed.
		return new CountedResult<>(search.count(), documents);
	}

	/** Whether each document's file is attached to a process (pm_activity_document). */
	private static void markAttached(List<ExtendedDocumentData> documents) {
		// Opens its own connection, and the finally block closes it even when a query fails.
		java.sql.Connection con = DBManagement.ConnectToDB();
		try (java.sql.PreparedStatement ps = con.prepareStatement("select 1 from pm_activity_document where fileid = ?")) {
			for (ExtendedDocumentData document : documents) {
				ps.setLong(1, document.getLFileId());
				try (java.sql.ResultSet rs = ps.executeQuery()) {
					// Stores "true" when at least one pm_activity_document row has this file id,
					// else "false".
					document.setAttached_status(String.valueOf(rs.next()));
				}
			}
		} catch (java.sql.SQLException e) {
			// Wraps the checked SQLException so that the failure ends the whole search.
			throw new IllegalStateException("Could not read which documents are attached to processes", e);
		} finally {
			DBManagement.CloseConnection(con);
		}
	}

	/**
	 * A null filter, value or extra model gives false, so those columns stay hidden.
	 */
	private static boolean shown(DocumentSearchVariableSearchModel filter) {
		return filter != null && filter.value() != null && filter.value().getExtraValueSearchModel() != null
				&& filter.value().getExtraValueSearchModel().isShowColumn();
	}

	private static String from(DocumentSearchVariableSearchModel filter) {
		return filter == null || filter.value() == null ? null : filter.value().getFrom();
	}

	private static String to(DocumentSearchVariableSearchModel filter) {
		return filter == null || filter.value() == null ? null : filter.value().getTo();
	}

	/**
	 * The name, id, type, value, operator and show flag map one to one onto a single
	 * VariableListForm line that DocumentSearch.addIndexes reads.
	 */
	private static VariableListForm line(String name, String id, String type, String value, String operator, String show) {
		VariableListForm line = new VariableListForm();
		line.setVarName(name);
		line.setVarID(id);
		line.setVarType(type);
		line.setVarValue(value);
		line.setVarOperator(operator);
		line.setVarShow(show);
		return line;
	}
}
