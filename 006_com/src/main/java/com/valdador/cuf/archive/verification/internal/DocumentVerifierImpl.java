/*
 * Checks whether the documents attached to a process meet count conditions per document class.
 * verifyDocuments asks the definition's mode for the candidate documents. checkConditions then
 * resolves each condition's class, counts distinct files of that class whose name fits the
 * optional pattern, and lets the condition type compare that count with the required number. Every
 * failing condition adds a message, joined with HTML breaks, to a failed VerificationResult. When
 * nothing fails, the shared SUCCESS result is returned.
 */
package com.valdador.cuf.archive.verification.internal;

import com.valdador.cuf.archive.verification.DocumentVerifier;
import com.valdador.cuf.archive.verification.model.VerificationCondition;
import com.valdador.cuf.archive.verification.model.VerificationDefinition;
import com.valdador.cuf.archive.verification.model.VerificationResult;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Provides(DocumentVerifier.class)
public class DocumentVerifierImpl implements DocumentVerifier {

    private static final Logger log = LoggerFactory.getLogger(DocumentVerifierImpl.class);

    /**
     * The mode alone decides which documents are candidates. processId, activityId and
     * onlyAddedHere are only passed through to it.
     */
    @Override
    public VerificationResult verifyDocuments(VerificationDefinition verificationDefinition) {
        String processId = verificationDefinition.getProcessId();
        String activityId = verificationDefinition.getActivityId();
        Boolean onlyAddedHere = verificationDefinition.getOnlyAddedHere();
        List<WfDocument> docs = verificationDefinition.getMode().findDocuments(processId, activityId, onlyAddedHere);
        VerificationResult result = checkConditions(verificationDefinition, docs);

        return result;
    }

    private VerificationResult checkConditions(VerificationDefinition verificationDefinition, List<WfDocument> docs) {
        boolean validConditions = true;
        StringBuilder msg = new StringBuilder();

        // All conditions are evaluated even after one fails, so the message lists every failure.
        // Resolving the class must come first, because the id comparison and the message both read
        // what it writes back.
        for (VerificationCondition cond : verificationDefinition.getConditions()) {
            loadDocumentClass(cond);
            // Counting file ids rather than documents means two documents pointing at file 7 count
            // as one found document.
            Set<Long> fileIds = new HashSet<Long>();

            for (WfDocument wfDocument : docs) {
                if (validDocumentClass(wfDocument, cond) && validFileName(wfDocument, cond))
                    fileIds.add(wfDocument.getFile().getId());
            }
            int foundDocs = fileIds.size();

            if (!validCondition(foundDocs, cond)) {
                // The separator goes only between messages, never before the first one.
                if (msg.length() > 0) {
                    msg.append("</br></br>");
                }
                msg.append(buildMsg(foundDocs, cond));
                validConditions = false;
            }
        }

        if (validConditions) {
            return VerificationResult.SUCCESS;
        } else {
            return new VerificationResult(msg.toString());
        }

    }

    /**
     * The id takes precedence over the name. An unknown id or name, or neither being given, throws
     * a RuntimeException and stops the whole verification. Writing back both id and name lets a
     * condition given only a name be compared by id, and lets one given only an id be reported by
     * name.
     */
    private void loadDocumentClass(VerificationCondition cond) {
        DocumentClass dc = null;
        String name = cond.getDocumentClassName();
        Long id = cond.getDocumentClassId();

        if (id != null) {
            dc = ServiceFactory.getDocumentClassService().get(id);
            if (dc == null) {
                throw new RuntimeException("Nie znaleziono klasy dokumentów o id: " + id);
            }
        } else if (StringUtils.isNotBlank(name)) {
            dc = ServiceFactory.getDocumentClassService().getDocumentClass(name);
            if (dc == null) {
                throw new RuntimeException("Nie znaleziono klasy dokumentów o nazwie: " + name);
            }
        } else {
            throw new RuntimeException("Nie podano klasy dokumentów w warunkach weryfikacji");
        }
        
        cond.setDocumentClassId(dc.getId());
        cond.setDocumentClassName(dc.getName());
    }

    private String buildMsg(int foundDocs, VerificationCondition cond) {
        String dcName = cond.getDocumentClassName();
        StringBuilder sb = new StringBuilder();
        sb.append("Do klasy dokumentów o nazwie ");
        sb.append(dcName);
        sb.append(" podłączono ");
        sb.append(foundDocs);
        sb.append(" dokumentów spełniających wymagania. Do tej klasy dokumentów wymagane jest podłączenie ");
        sb.append(cond.getConditionType().getText());
        sb.append(" ");
        sb.append(cond.getDocumentCount());
        sb.append(" dokumentów spełniających wymagania.");
        return sb.toString();
    }

    /**
     * The comparison itself belongs to the condition type. It receives the found count and the
     * required count, in that order.
     */
    private boolean validCondition(int foundDocs, VerificationCondition cond) {
        if (cond.getConditionType().checkCondition(foundDocs, cond.getDocumentCount()))
            return true;

        return false;
    }

    /**
     * A blank pattern accepts every file. Otherwise matches() requires the whole file name to fit,
     * so ".*\\.pdf" accepts "a.pdf" while "pdf" rejects it. The pattern is compiled again for each
     * document.
     */
    private boolean validFileName(WfDocument wfDocument, VerificationCondition cond) {
        if (StringUtils.isBlank(cond.getFileNameRegExp())) {
            return true;
        }
        Pattern pattern = Pattern.compile(cond.getFileNameRegExp());
        String fileName = wfDocument.getFile().getFileName();
        String dcName = wfDocument.getFile().getDocumentClass().getName();
        if (pattern.matcher(fileName).matches()) {
            return true;
        }
        log.debug("Dokument o nazwie [{}] podłaczony do klasy dokumentow [{}]  nie spełnia wymogów wyrażenia regualrnego [{}]", fileName,
                dcName, cond.getFileNameRegExp());
        return false;
    }

    /**
     * The comparison uses the condition's id set by loadDocumentClass. The name in the debug line
     * is the document's own class, not the expected one.
     */
    private boolean validDocumentClass(WfDocument wfDocument, VerificationCondition cond) {
        Long fileId = wfDocument.getFile().getId();
        String dcName = wfDocument.getFile().getDocumentClass().getName();
        
        if (cond.getDocumentClassId().equals(wfDocument.getDocumentClassId()))
            return true;

        log.debug("Dokument o id [{}] nie należy do klasy [{}]", fileId, dcName);
        return false;
    }
}
