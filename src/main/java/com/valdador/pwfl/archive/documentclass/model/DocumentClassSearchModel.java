package com.valdador.pwfl.archive.documentclass.model;

import java.util.List;

/**
 * A search in a document class: the values searched in its indexes (each filter's id an index id), the owner
 * (uploader), the dates between which the documents came to the archive, and the further filters (ids "version",
 * "documentState", "checkoutDate", "checkOutUser", "comment", "orgFileName", "attachedStatus", "showAllVersions").
 */
public record DocumentClassSearchModel(List<DocumentSearchVariableSearchModel> indexFilters, DocumentSearchVariableSearchModel owner,
		DocumentSearchVariableSearchModel addToArchiveDate, List<DocumentSearchVariableSearchModel> additionalFilters) {
}
