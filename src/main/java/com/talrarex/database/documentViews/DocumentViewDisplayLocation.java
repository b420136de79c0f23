package com.talrarex.database.documentViews;

/**
 * Where the documents that a document view picks are shown: on the activity's form, or in the
 * document preview beside it. Stored and exported by its name.
 */
public enum DocumentViewDisplayLocation {
	FORM,
	PREVIEW
}
