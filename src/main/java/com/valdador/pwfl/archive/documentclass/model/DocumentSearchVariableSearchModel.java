package com.valdador.pwfl.archive.documentclass.model;

/**
 * One filter of an archive search as the search form sends it: what it filters (an index id, or a named field such
 * as the date the document came to the archive), its label, and the value searched.
 */
public record DocumentSearchVariableSearchModel(String id, String name, DocumentSearchVariableValueModel value) {
}
