package com.valdador.pwfl.archive.documentclass.service;

import com.talrarex.database.files.ExtendedDocumentData;
import com.valdador.pwfl.archive.documentclass.model.DocumentClassSearchModel;
import com.valdador.pwfl.search.CountedResult;

/** The search in a document class. */
public interface DocumentClassSearchService {

	/**
	 * The logged user's documents of the class that match the search (newest versions, unless all versions or a
	 * version range are asked for); the page from start of limit (null, 0 or less: all) and the count of all. orderBy
	 * is the shown column (the indexes shown, then the further columns; 0: none), orderType 1 descending, 2 ascending.
	 */
	CountedResult<ExtendedDocumentData> search(Long docClassId, DocumentClassSearchModel searchModel, Long start, Long limit, Long orderBy,
			long orderType);
}
