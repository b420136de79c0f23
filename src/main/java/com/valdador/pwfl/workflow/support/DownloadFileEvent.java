package com.valdador.pwfl.workflow.support;

/**
 * Extension point: a Spring bean of this type sees every file a user downloads (after the read hooks) and returns
 * the file as the user gets it: the same context, or one with another stream, name, extension or MIME type.
 */
public interface DownloadFileEvent {

	OpenedFileContext execute(OpenedFileContext fileContext) throws Exception;
}
