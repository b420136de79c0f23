package com.valdador.pwfl.archive;

import com.valdador.pwfl.workflow.form.documentview.actions.DocumentViewDto;

/** What the document views (pm_document_views) allow for a document. */
public interface DocumentViewsService {

	/**
	 * True when a document view that applies to the task (procDefId, actDefId; blank in a view: any), to the logged
	 * user (blank: any), to the document's class (none: any) and to its file name (the view's regex, blank: any) lets
	 * the document be shown by the outside source.
	 */
	boolean checkAllowExternalPreviewInGlobalDocumentViewsSettings(String procDefId, String actDefId, DocumentViewDto document,
			DocumentViewExternalSource source);
}
