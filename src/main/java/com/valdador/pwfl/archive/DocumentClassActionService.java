package com.valdador.pwfl.archive;

import com.talrarex.util.documents.DocumentEventTypes;

/**
 * Runs the actions that a document's class defines for an event (start a process, attach the
 * document, rewrite indexes, run a script...).
 */
public interface DocumentClassActionService {

	/** Runs the class's actions for an event of a document inside a process (and activity). */
	void executeProcessActions(WfDocument document, DocumentEventTypes type, String processId, String activityId);

	/**
	 * As executeProcessActions(document, type, processId, activityId); a document stored as a new
	 * version of an existing one is no new document, so the NEW_DOCUMENT_* events run no action
	 * for it.
	 */
	void executeProcessActions(WfDocument document, DocumentEventTypes type, String processId, String activityId,
			Boolean savedAsNewVersion);

	/** Runs the class's actions for an event of a document in the archive. */
	void executeArchiveActions(WfDocument document, DocumentEventTypes type);

}
