/*
 * Supplies the documents attached in one activity of a process by delegating the lookup to the CUF
 * process document helper, and logs how many were found.
 */
package com.valdador.cuf.archive.verification.internal.mode;

import com.valdador.cuf.archive.verification.VerificationMode;
import com.valdador.cuf.util.CUFFactory;
import com.valdador.pwfl.archive.WfDocument;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Klasa ActivityVerificationMode wyszukuje dokumenty podłączone w zadaniu.
 * </p>
 *
 */
public class ActivityVerificationMode implements VerificationMode {

	private static final Logger log = LoggerFactory.getLogger(StageVerificationMode.class);
	
	@Override
	public List<WfDocument> findDocuments(String processId, String activityId, Boolean onlyAddedHere) {
		log.info("Wyszukuje dokumenty dodane w zadaniu: "+activityId);
		// Unlike the process and stage modes, this passes both activityId and onlyAddedHere on to
		// the lookup.
		List<WfDocument> docs = CUFFactory.getProcessDocumentHelper().getDocumentsAttachedInActivity(processId, activityId, onlyAddedHere, "documentClass");
		log.info("Znaleziono "+docs.size()+" dokumentów podłączonych w zadaniu: "+activityId);
		return docs;
	}
}
