package com.valdador.pwfl.workflow.support;

import com.valdador.pwfl.util.SpringContext;

import java.util.Map;

import org.springframework.beans.factory.BeanFactoryUtils;

/**
 * Passes a file being downloaded through every DownloadFileEvent bean of the Spring context (ancestor contexts
 * included), each getting what the previous one returned; with no such bean the file goes out as it is.
 */
public class DownloadFileEventManager {

	public static OpenedFileContext execute(OpenedFileContext fileContext) throws Exception {
		Map<String, DownloadFileEvent> events = BeanFactoryUtils.beansOfTypeIncludingAncestors(SpringContext.getInstance(),
				DownloadFileEvent.class);
		for (DownloadFileEvent event : events.values()) {
			fileContext = event.execute(fileContext);
		}
		return fileContext;
	}
}
