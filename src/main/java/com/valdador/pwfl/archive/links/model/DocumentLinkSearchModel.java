package com.valdador.pwfl.archive.links.model;

import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableSearchModel;

import java.util.List;

/**
 * A search over a link (set): the chosen document classes, the dates between which the documents came to the
 * archive, and the values searched in the link's indexes (each filter's id a link index id).
 */
public record DocumentLinkSearchModel(List<DocumentLinkDocumentClassSearchModel> documentClasses,
		DocumentSearchVariableSearchModel addToArchiveDate, List<DocumentSearchVariableSearchModel> linkFilters) {
}
