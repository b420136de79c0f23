package com.valdador.pwfl.archive;

import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.support.BaseFinder;

import java.util.List;

/**
 * Finds the actions that document classes run on document events.
 */
public interface DocumentClassActionFinder extends BaseFinder<DocumentClassAction, Long> {

	/** The actions of the document class for the event. */
	List<DocumentClassAction> findByType(Long docClassId, DocumentEventTypes eventType);

	/** The actions of the process definition for the event. */
	List<DocumentClassAction> findDocumentClassActionByProcessDefId(String procDefId, DocumentEventTypes eventType);
}
