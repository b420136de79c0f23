/*
 * Supplies every document the document finder returns for the whole process. activityId and
 * onlyAddedHere are accepted to fit VerificationMode but are not used.
 */
package com.valdador.cuf.archive.verification.internal.mode;

import com.valdador.cuf.archive.verification.VerificationMode;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Klasa ProcessVerificationMode wyszukuje dokumenty podłączone do całego procesu.
 * </p>
 *
 */
public class ProcessVerificationMode implements VerificationMode {

	private static final Logger log = LoggerFactory.getLogger(StageVerificationMode.class);
	
	@Override
	public List<WfDocument> findDocuments(String processId, String activityId, Boolean onlyAddedHere) {
		log.info("Wyszukuje zadania dodane w procesie: "+processId);
		List<WfDocument> docs = FinderFactory.getDocumentFinder().getDocumentsFromProcess(processId, "documentClass");
		// The count logged here is taken before the verifier filters by class and file name.
		log.info("Znaleziono "+docs.size()+" dokumentów podłączonych do procesu: "+processId);
		return docs;
	}
}
