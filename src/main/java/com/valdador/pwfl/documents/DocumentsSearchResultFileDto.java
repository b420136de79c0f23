package com.valdador.pwfl.documents;

/**
 * A document found by the full-text search: its document, class (and the class's name in the user's language) and
 * file, the score (0-100), the extract shown (the content, or the index values), and the user's rights to modify
 * and delete documents of the class.
 */
public record DocumentsSearchResultFileDto(long documentId, Long docClassId, String docClassName, long fileId, float score, String extract,
		Boolean hasModifyRight, Boolean hasDeleteRight) {
}
