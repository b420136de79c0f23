/*
 * Supplies verification candidates as the documents attached in one task of the process. It
 * delegates to the process document helper with the task id, the onlyAddedHere flag and
 * "documentClass", as the other modes do, and logs how many were found.
 */
package com.valdador.cuf.archive.verification.internal.mode;

import com.valdador.cuf.archive.verification.VerificationMode;
import com.valdador.cuf.util.CUFFactory;
import com.valdador.pwfl.archive.WfDocument;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityVerificationMode implements VerificationMode {

    private static final Logger log = LoggerFactory.getLogger(StageVerificationMode.class);

    @Override
    public List<WfDocument> findDocuments(String processId, String activityId, Boolean onlyAddedHere) {
        List<WfDocument> docs;
        log.debug("Wyszukuje dokumenty dodane w zadaniu: " + activityId);
        docs = CUFFactory.getProcessDocumentHelper().getDocumentsAttachedInActivity(processId, activityId, onlyAddedHere,
                "documentClass");
        log.debug("Znaleziono " + docs.size() + " dokumentów podłączonych w zadaniu: " + activityId);
        return docs;
    }
}
