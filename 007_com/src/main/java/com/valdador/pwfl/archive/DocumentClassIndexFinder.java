package com.valdador.pwfl.archive;

import com.valdador.pwfl.search.Sorter;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Finds the indexes of document classes.
 */
public interface DocumentClassIndexFinder {

	/** The class's indexes, by orderId ascending. */
	List<DocumentClassIndex> findByDocumentClass(Long docClassId);

	List<DocumentClassIndex> findByDocumentClass(Long docClassId, Sorter sorter);

	DocumentClassIndex get(Long id);

	DocumentClassIndex get(Long id, String... joins);

	List<DocumentClassIndex> getAll(String... joins);

	List<DocumentClassIndex> findByCriteria(DetachedCriteria dc);

	DocumentClassIndex findOneByProperty(String property, Object value, String... joins);
}
