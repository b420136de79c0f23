package com.talrarex.util.documents;

/**
 * Events of a document that document class actions react to (ActionTable.getSourceName gives
 * the source name each is stored under).
 */
public enum DocumentEventTypes {
	NEW_DOCUMENT_IN_ARCHIVE,
	NEW_DOCUMENT_IN_PROCESS,
	CHANGE_PROCESS_DATA,
	DELETE_DOCUMENT_FROM_ARCHIVE,
	DELETE_DOCUMENT_FROM_PROCESS,
	DOCUMENT_EXPIRED,
	ADD_DOCUMENT_TO_PROCESS
}
