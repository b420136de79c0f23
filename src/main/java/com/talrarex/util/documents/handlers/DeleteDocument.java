/*
 * Handles a document event by removing the document from the archive: the archived document is
 * looked up by the file id carried in the event, and all its versions are deleted.
 */
package com.talrarex.util.documents.handlers;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.documents.DocumentEvent;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.ServiceFactory;

public class DeleteDocument implements DocumentEventHandler {

	public DeleteDocument(DocumentClassAction action){
	}
		
	@Override
	public void handleEvent(WfActivityTransaction st, DocumentEvent de) throws Exception {
		DocumentService ds = ServiceFactory.getDocumentService();
		WfDocument document = ds.getDocument(de.getDocument().getLFileId());
		ds.deleteAllDocumentVersions(document);
	}
}
