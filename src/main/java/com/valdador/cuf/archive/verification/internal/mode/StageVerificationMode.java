/*
 * Supplies the documents attached in the stage that the given activity belongs to. The activity
 * instance is looked up first to get its definition id. The stage query then uses that definition
 * id instead of the activity id, and onlyAddedHere is not used.
 */
package com.valdador.cuf.archive.verification.internal.mode;

import com.valdador.cuf.archive.verification.VerificationMode;
import com.valdador.cuf.util.CUFFactory;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Klasa StageVerificationMode wyszukuje dokumenty podłączone na etapie.
 * </p>
 *
 */
public class StageVerificationMode implements VerificationMode {

	private static final Logger log = LoggerFactory.getLogger(StageVerificationMode.class);
	
	@Override
	public List<WfDocument> findDocuments(String processId, String activityId, Boolean onlyAddedHere) {
		// Assumes the activity exists; a null result fails on the next line.
		Activity activity = ServiceFactory.getActivityService().getActivity(processId, activityId);
		String activityDefId = activity.getActivityDefinitionId();
		log.info("Wyszukuje dokumenty dodane na etapie: "+activityDefId);
		List<WfDocument> docs = CUFFactory.getProcessDocumentHelper().getDocumentsAttachedInStage(processId, activityDefId, "documentClass");
		log.info("Znaleziono "+docs.size()+" dokumentów podłączonych na etapie: "+activityDefId);
		return docs;
	}
}
