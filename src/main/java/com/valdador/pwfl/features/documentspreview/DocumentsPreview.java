package com.valdador.pwfl.features.documentspreview;

import java.util.Collections;
import java.util.List;

/**
 * The documents of one search result, attached to it as the parameter of its
 * "process-search-documents-preview" column.
 */
public class DocumentsPreview {

	private final List<DocumentPreview> documents;

	public DocumentsPreview(List<DocumentPreview> documents) {
		this.documents = Collections.unmodifiableList(documents);
	}

	public List<DocumentPreview> getDocuments() {
		return documents;
	}

	public boolean isEmpty() {
		return documents.isEmpty();
	}
}
