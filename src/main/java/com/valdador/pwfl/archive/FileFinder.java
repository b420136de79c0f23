package com.valdador.pwfl.archive;


import java.util.List;
import java.util.Map;
import java.util.UUID;


/**
 * Finds archive files: by index values, by class, and the files attached to processes and
 * activities (newest versions only).
 */
public interface FileFinder {

	List<WfFile> findByIndexes(Map<Long, Object> indexes, Long docClassId);

	/** The file of that public identifier, or null. */
	WfFile findByGuid(UUID guid);

	WfFileVersion getVersionForFile(Long fileId);

	WfFileVersion getFileVersion(Long id);

	List<WfFile> getDocumentsFromProcess(String processId, String... fetchMode);

	List<WfFile> getDocumentsFromOpenedActivities(String processId, String... fetchMode);

	List<WfFile> getDocumentsFromActivity(String processId, String activityId, String... fetchMode);

	WfFile get(Long id);

}
