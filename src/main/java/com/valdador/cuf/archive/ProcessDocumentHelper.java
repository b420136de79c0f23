package com.valdador.cuf.archive;

import com.valdador.pwfl.archive.WfDocument;

import java.util.List;

/**
 * Finds the archive documents attached to a process in one task or in one stage.
 */
public interface ProcessDocumentHelper {

	/**
	 * The documents attached in the task; when onlyAddedHere is false, every document of the
	 * process (as the task shows them). The joins name associations loaded with them.
	 */
	List<WfDocument> getDocumentsAttachedInActivity(String processId, String activityId, Boolean onlyAddedHere,
			String... joins);

	/** The documents attached in every task of the process made from that activity definition (stage). */
	List<WfDocument> getDocumentsAttachedInStage(String processId, String activityDefId, String... joins);
}
