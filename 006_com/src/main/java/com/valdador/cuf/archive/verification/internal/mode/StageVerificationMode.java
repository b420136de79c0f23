/*
 * Supplies verification candidates as the documents attached during a stage of the process. The
 * stage is identified by the definition id of the given activity, so the activity is loaded first
 * to read that id. The helper is then asked for documents attached in that stage, and the
 * onlyAddedHere flag is not used.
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

public class StageVerificationMode implements VerificationMode {

    private static final Logger log = LoggerFactory.getLogger(StageVerificationMode.class);

    @Override
    public List<WfDocument> findDocuments(String processId, String activityId, Boolean onlyAddedHere) {
        Activity activity = ServiceFactory.getActivityService().getActivity(processId, activityId);
        String activityDefId = activity.getActivityDefinitionId();
        List<WfDocument> docs;
        log.debug("Wyszukuje dokumenty dodane na etapie: " + activityDefId);
        docs = CUFFactory.getProcessDocumentHelper().getDocumentsAttachedInStage(processId, activityDefId, "documentClass");
        log.debug("Znaleziono " + docs.size() + " dokumentów podłączonych na etapie: " + activityDefId);
        return docs;
    }

}
