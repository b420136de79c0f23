package com.valdador.pwfl.archive.links.service;

import com.talrarex.util.DocumentData;
import com.valdador.pwfl.archive.links.model.DocumentLinkSearchModel;
import com.valdador.pwfl.search.CountedResult;

/** The search over a link (set) of document classes. */
public interface DocumentLinksSearchService {

	/**
	 * The logged user's documents of the chosen classes whose indexes connected to the link's indexes hold the values
	 * searched, filed between the dates; the page from start of limit (null, 0 or less: all) and the count of all.
	 * orderBy is the result's column (0: none, 2: the document class, then the filters' columns, then the date),
	 * orderType 1 descending, 2 ascending.
	 */
	CountedResult<DocumentData> search(Long linkId, DocumentLinkSearchModel searchModel, Long start, Long limit, long orderBy,
			long orderType);
}
