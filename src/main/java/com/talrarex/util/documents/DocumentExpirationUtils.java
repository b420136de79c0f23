package com.talrarex.util.documents;

import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.SpringContext;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * The periodic check of document lifetimes (started by PlusWorkflow.configure): every document of
 * the archive whose expiration date has passed and that is not marked expired yet gets the
 * "document expired" actions of its document class, which also mark it expired.
 */
public class DocumentExpirationUtils {

    private static final Logger log = Logger.getLogger(DocumentExpirationUtils.class);

    /** Runs the check once; a document whose actions fail is logged and the others go on. */
    public void test() {
        List<WfDocument> expired = SpringContext.getBean(DocumentFinder.class).findExpiredDocuments();
        log.info("Expired documents found: " + expired.size());
        DocumentClassActionService actions = SpringContext.getBean(DocumentClassActionService.class);
        for (WfDocument document : expired) {
            try {
                actions.executeArchiveActions(document, DocumentEventTypes.DOCUMENT_EXPIRED);
            } catch (RuntimeException e) {
                log.error("Expiration actions of document " + document.getId() + " failed: " + e.getMessage(), e);
            }
        }
    }
}
