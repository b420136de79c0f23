package com.valdador.pwfl.archive;

import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;

import java.util.List;

/** Associations of document classes (parent and child classes whose documents pair by index values). */
public interface DocumentClassAssociationService {

	/** The associations whose parent class is the class, with their index pairs and displayed indexes. */
	List<DocumentClassAssociation> getDocClassAssociationsForParentDocClass(Long parentDocClassId);

	/**
	 * The documents of the associated class that the association pairs with the document of the document class
	 * (the parent side when the document's class is the association's parent class, else the child side), with the
	 * additional filters (null: none), in the sorters' order, the page from start of limit (null: all) and the count
	 * of all; none when the user may not read the associated class.
	 */
	CountedResult<WfDocument> getAssociatedDocumentsFromClass(Long documentClassId, Long documentId, Long associatedDocumentClassId,
			Long associationId, List<IndexFilter> filters, List<Sorter> sorters, Integer start, Integer limit, String userName);
}
