package com.valdador.pwfl.archive.util;

import com.valdador.pwfl.archive.WfDocument;

/**
 * What adding a document to the archive gave: the stored document, and whether its file went in
 * as a new version of a file that the archive already held (rather than as a new document).
 */
public class AddDocumentResultMeta {

	private final WfDocument document;
	private final Boolean savedAsNewVersion;

	public AddDocumentResultMeta(WfDocument document, Boolean savedAsNewVersion) {
		this.document = document;
		this.savedAsNewVersion = savedAsNewVersion;
	}

	public WfDocument getDocument() {
		return document;
	}

	public Boolean getSavedAsNewVersion() {
		return savedAsNewVersion;
	}
}
