package com.valdador.pwfl.archive;


import java.util.List;


/**
 * Finds the indexes of document classes.
 */
public interface DocumentClassIndexFinder {

	/** The class's indexes, by orderId ascending. */
	List<DocumentClassIndex> findByDocumentClass(Long docClassId);

	DocumentClassIndex get(Long id);

}
