package com.valdador.pwfl.workflow.support;

import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.workflow.support.exception.ReadFileEventException;

import java.io.InputStream;

/**
 * Extension point: a Spring bean of this type sees every file a user opens and returns the stream
 * the user gets (the same, or a changed one), or refuses the file with a ReadFileEventException.
 */
public interface ReadFileEvent {

	InputStream execute(InputStream is, WfFile wfFile, String mimeType, String processId, String activityId,
			String userName) throws ReadFileEventException, Exception;
}
