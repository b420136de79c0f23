/*
 * Supplies verification candidates as every document attached to the process, found through the
 * document finder. The activity id and the onlyAddedHere flag are not used, so the scope is the
 * whole process wherever the check runs.
 */
package com.valdador.cuf.archive.verification.internal.mode;

import com.valdador.cuf.archive.verification.VerificationMode;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessVerificationMode implements VerificationMode {

    private static final Logger log = LoggerFactory.getLogger(StageVerificationMode.class);

    @Override
    public List<WfDocument> findDocuments(String processId, String activityId, Boolean onlyAddedHere) {
        List<WfDocument> docs;
        log.debug("Wyszukuje zadania dodane w procesie: " + processId);
        docs = FinderFactory.getDocumentFinder().getDocumentsFromProcess(processId, "documentClass");
        log.debug("Znaleziono " + docs.size() + " dokumentów podłączonych do procesu: " + processId);
        return docs;
    }

}
