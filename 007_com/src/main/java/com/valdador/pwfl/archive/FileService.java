package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.DocumentDefinition;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Archive files: reading them (rows and bytes), their index values, versions (check-out,
 * check-in), deleting, and detaching them from processes.
 */
public interface FileService {

	WfFile getFile(Long fileId, String... joins);

	void updateFile(WfFile file);

	void deleteFile(Long fileId);

	InputStream getFileInputStream(Long fileId);

	List<FileAction> getFileActions(String userName, WfFile wfFile);

	FileSaver getFileSaver();

	void detachFileFromProcess(Long fileId, String processId);

	void detachFileFromActivity(Long fileId, String processId, String activityId);

	void detachFilesFromActivity(List<Long> fileIds, String processId, String activityId);

	/** The row of the file in its class's index table, by column name. */
	Map<String, Object> getIndexData(long fileId, long dcId);

	/** The file's index values by index id. */
	Map<Long, Object> getFileIndexes(Long fileId, Long dcId);

	void changeFileIndexes(Long fileId, Map<Long, Object> indexes);

	/** Index values (by index id) converted to the types of the class's indexes. */
	Map<Long, Object> convertIndexTypes(Map<Long, Object> indexes, long documentClassId);

	Map<Long, Object> convertIndexTypes(Map<Long, Object> indexes, long documentClassId, boolean skipUnknown);

	/** Index values by index name to values by index id. */
	Map<Long, Object> convertIndexNames(Map<String, Object> indexes, long documentClassId);

	/** Index values by index id to values by index name. */
	Map<String, Object> convertIndexIds(Map<Long, Object> indexes, long documentClassId);

	WfFileVersion getVersionForFile(Long fileId);

	WfFileVersion getFileVersion(Long id);

	void checkOut(Long fileId, String userName);

	void cancelCheckOut(Long fileId);

	Long checkIn(DocumentDefinition fileDefinition, Long parentFileId, String comment) throws Exception;

}
