package com.talrarex.util.documents.handlers;

/**
 * What a document class action does when its event comes (ActionTable.getHandlerType maps the
 * stored action type to these).
 */
public enum DocumentHandlerTypes {
	CREATE_NEW_PROCESS,
	ADD_DOC_TO_PROCESS,
	DELETE_DOCUMENT,
	REWRITE_IDX_FROM_PROCESS_TO_DOC,
	REWRITE_IDX_FROM_DOC_TO_PROCESS,
	RUN_SCRIPT
}
