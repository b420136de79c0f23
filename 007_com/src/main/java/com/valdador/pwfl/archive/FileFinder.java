package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.FileSorter;
import com.valdador.pwfl.search.CountedResult;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Finds archive files: by index values, by class, and the files attached to processes and
 * activities (newest versions only).
 */
public interface FileFinder {

	List<WfFile> findByIndexes(Map<Long, Object> indexes, Long docClassId);

	List<WfFile> findByIndexes(Map<Long, Object> indexes, Long docClassId, Integer start, Integer limit);

	CountedResult<WfFile> findByIndexesCounted(Map<Long, Object> indexes, Long docClassId, Integer start, Integer limit);

	CountedResult<WfFile> findByDocumentClassName(String documentClassName, Integer start, Integer limit);

	/** The file of that public identifier, or null. */
	WfFile findByGuid(UUID guid);

	WfFileVersion getVersionForFile(Long fileId);

	WfFileVersion getFileVersion(Long id);

	List<WfFile> getDocumentsFromProcess(String processId, String... fetchMode);

	List<WfFile> getDocumentsFromProcess(String processId, FileSorter sorter, String... fetchMode);

	List<WfFile> getDocumentsFromOpenedActivities(String processId, String... fetchMode);

	List<WfFile> getDocumentsFromOpenedActivities(String processId, FileSorter sorter, String... fetchMode);

	List<WfFile> getDocumentsFromActivity(String processId, String activityId, String... fetchMode);

	List<WfFile> getDocumentsFromActivity(String processId, String activityId, FileSorter sorter, String... fetchMode);

	WfFile get(Long id);

	WfFile get(Long id, String... joins);

	List<WfFile> findByCriteria(DetachedCriteria dc);

	List<WfFile> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult);

	WfFile findOne(DetachedCriteria dc);

	long count(DetachedCriteria dc);
}
