package com.valdador.pwfl.archive.links.model;

/** A document class of the link (set) chosen for the search. */
public record DocumentLinkDocumentClassSearchModel(Long id) {
}
