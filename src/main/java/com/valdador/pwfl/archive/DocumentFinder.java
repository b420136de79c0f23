package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;

import java.util.List;
import java.util.Map;

/**
 * Finds documents: rows of a class's index table with their files.
 */
public interface DocumentFinder {

	WfDocument getDocument(Long documentId, Long documentClassId);

	WfDocument findByFileId(Long fileId, Long documentClassId);

	/** Documents of the class whose indexes (by index id) equal the values given. */
	CountedResult<WfDocument> findByIndexes(Long documentClassId, Map<Long, Object> indexes, List<Sorter> sorters,
			Integer start, Integer limit, String... joins);

	CountedResult<WfDocument> findByIndexes(Long documentClassId, List<IndexFilter> indexFilters, List<Sorter> sorters,
			Integer start, Integer limit, String... joins);

	WfDocument findOneByIndexes(Long documentClassId, List<IndexFilter> indexFilter);

	List<WfDocument> getDocumentsFromActivity(String processId, String activityId, String... joins);

	List<WfDocument> getDocumentsFromProcess(String processId, String... joins);

	/** Documents attached to the process whose class has that name. */
	List<WfDocument> getDocumentsFromProcessAndClass(String processId, String documentClassName);

	/** Documents of every class whose expiration date is past and that are not yet marked expired. */
	List<WfDocument> findExpiredDocuments();
}
