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

	/** Deletes the file and its newer versions (rows and bytes on disk). */
	void delete(WfFile file);

	InputStream getFileInputStream(Long fileId);

	List<FileAction> getFileActions(String userName, WfFile wfFile);

	FileSaver getFileSaver();

	void detachFileFromProcess(Long fileId, String processId);

	void detachFilesFromActivity(List<Long> fileIds, String processId, String activityId);

	/** The row of the file in its class's index table, by column name. */
	Map<String, Object> getIndexData(long fileId, long dcId);

	void changeFileIndexes(Long fileId, Map<Long, Object> indexes);

	/** Index values (by index id) converted to the types of the class's indexes. */
	Map<Long, Object> convertIndexTypes(Map<Long, Object> indexes, long documentClassId);

	Map<Long, Object> convertIndexTypes(Map<Long, Object> indexes, long documentClassId, boolean skipUnknown);

	WfFileVersion getVersionForFile(Long fileId);

	void checkOut(Long fileId, String userName);

	void cancelCheckOut(Long fileId);

	Long checkIn(DocumentDefinition fileDefinition, Long parentFileId, String comment) throws Exception;

}
