package com.valdador.pwfl.archive;

import com.talrarex.util.DocumentData;

/** A document of a document class with its index values, found by document id or by file id. */
public interface DocumentDataService {

	/** The document documentId of the class, or null when the class holds no such document. */
	DocumentData getDocumentData(Long docClassId, Long documentId);

	/** The document of the class that holds the file, or null when none does. */
	DocumentData getDocumentDataByFileId(Long docClassId, Long fileId);

	/** Removes the document's row (its index values) from the index table of its class. */
	void deleteDocumentIndexes(Long docClassId, Long documentId);
}
