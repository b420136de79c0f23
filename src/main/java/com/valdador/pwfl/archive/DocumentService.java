package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.DocumentDefinition;

/**
 * Documents of the archive: adding, reading, changing their indexes, deleting, and attaching
 * them to processes.
 */
public interface DocumentService {

	WfDocument addDocument(DocumentDefinition definition);

	/** As addDocument, also telling whether the file went in as a new version of a file already held. */
	com.valdador.pwfl.archive.util.AddDocumentResultMeta addDocumentWithMetaResult(DocumentDefinition definition);

	WfDocument getDocument(Long documentId, Long documentClassId);

	/** The newest version of the document that the file belongs to. */
	WfDocument getDocument(Long fileId);

	void updateDocument(WfDocument document);

	void deleteDocument(WfDocument document);

	void deleteAllDocumentVersions(WfDocument document);

	void attachDocumentToProcess(Long documentId, Long documentClassId, String userName, String processId, String activityId);

	void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId);

	void detachDocumentFromProcess(WfDocument document, String processId);

	void detachDocumentFromActivity(WfDocument document, String processId, String activityId);

}
