package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.DocumentDefinition;

/**
 * Stores files in the archive: writes the bytes into the class's directory, the file and
 * version rows and the index row, and attaches the file to a process when asked.
 */
public interface FileSaver {

	WfFile addFile(DocumentDefinition definition);

	/** Stores a new version of the parent file; gives the new file's id. */
	Long checkIn(DocumentDefinition fileDefinition, Long parentFileId, String comment) throws Exception;

	WfFile attachFileToProcess(Long fileId, String userName, String processId, String activityId);

	/** Moves the attachments of the parent file to its new version. */
	WfFile updateAttachedFileToProcess(Long fileId, Long parentFileId, String userName);

}
