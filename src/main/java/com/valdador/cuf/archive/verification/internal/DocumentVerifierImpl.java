/*
 * Checks that the documents attached to a process meet every count condition of a verification
 * definition. verifyDocuments asks the definition's mode for candidate documents, then
 * checkConditions walks the conditions in order. Each condition is first resolved to a concrete
 * document class. The documents of that class whose file name passes the optional regex are then
 * counted by distinct file id and compared through the condition's ConditionType. Failures are
 * gathered into one message instead of stopping at the first.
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
public class DocumentVerifierImpl implements DocumentVerifier{

	private static final Logger log = LoggerFactory.getLogger(DocumentVerifierImpl.class);

	@Override
	public VerificationResult verifyDocuments(VerificationDefinition verificationDefinition) {
		String processId  = verificationDefinition.getProcessId();
		String activityId = verificationDefinition.getActivityId();
		Boolean onlyAddedHere = verificationDefinition.getOnlyAddedHere();

		// znalezc dokumenty
		List<WfDocument> docs = verificationDefinition.getMode().findDocuments(processId, activityId, onlyAddedHere);
		// walidacja warunkow
		return checkConditions(verificationDefinition, docs);
	}

	/**
	 * Returns SUCCESS only if no condition fails, so an empty condition list also yields SUCCESS;
	 * the same document list is reused for every condition.
	 */
	private VerificationResult checkConditions(VerificationDefinition verificationDefinition, List<WfDocument> docs) {
		boolean validConditions = true;
		StringBuilder msg = new StringBuilder();
		for (VerificationCondition cond : verificationDefinition.getConditions())
		{
			// ustalenie identyfikatora klasy dokumentów
			loadDocumentClass(cond);

			// A set, so documents sharing a file are counted once: three matching documents with
			// two distinct file ids give foundDocs 2.
			Set<Long> fileIds = new HashSet<Long>();
			for (WfDocument wfDocument : docs)
			{
				// The regex is only tried on documents that already belong to the condition's
				// class.
				if (validDocumentClass(wfDocument, cond) && validFileName(wfDocument, cond)) {
					fileIds.add(wfDocument.getFile().getId());
				}
			}

			// With no matching documents foundDocs is 0, so an at-least-1 condition fails while an
			// at-most condition passes.
			int foundDocs = fileIds.size();
			if (!validCondition(foundDocs, cond))
			{
				// The separator goes only between messages, so a single failure has no leading
				// break.
				if (msg.length() > 0) {
					msg.append("</br></br>");
				}
				msg.append(buildMsg(foundDocs, cond));
				// The loop keeps going so every failing condition adds its own sentence.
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
	 * Looks the class up by id first and falls back to the name, throwing if neither is given or
	 * nothing is found. It then overwrites both fields on the passed condition, so later steps can
	 * compare ids only.
	 */
	private void loadDocumentClass(VerificationCondition cond) {
		DocumentClass dc = null;
		String name = cond.getDocumentClassName();
		Long id = cond.getDocumentClassId();
		if (id != null) {
			// tworzenie wg. identyfikatora
			dc = ServiceFactory.getDocumentClassService().get(id);
			if (dc == null) throw new RuntimeException("Nie znaleziono klasy dokumentów o id: "+id);
		} else if (StringUtils.isNotBlank(name)) {
			// tworzenie wg. nazwy
			dc = ServiceFactory.getDocumentClassService().getDocumentClass(name);
			if (dc==null) throw new RuntimeException("Nie znaleziono klasy dokumentów o nazwie: "+name);
		} else {
			throw new RuntimeException("Nie podano klasy dokumentów w warunkach weryfikacji");
		}
		// z przekazanej nazwy i id utworzono obiekt dc, do algorytmu używany będzie obiekt dc
		// podmieniam id i nazwę, zeby nie operowac w dalsze odwolania do obiektu dc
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

	private boolean validCondition(int foundDocs, VerificationCondition cond) {
		if (cond.getConditionType().checkCondition(foundDocs, cond.getDocumentCount())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A blank pattern means no file-name restriction. matches() requires the whole file name to
	 * match, and the pattern is compiled again for each document.
	 */
	private boolean validFileName(WfDocument wfDocument, VerificationCondition cond) {
		if (StringUtils.isBlank(cond.getFileNameRegExp())) {
			// brak niezbednych info
			return true;
		}
		Pattern pattern = Pattern.compile(cond.getFileNameRegExp());

		String fileName = wfDocument.getFile().getFileName();
		String dcName = wfDocument.getFile().getDocumentClass().getName();

		if (pattern.matcher(fileName).matches()) {
			return true;
		} else {
			log.info("Dokument o nazwie [{}] podłaczony do klasy dokumentow [{}]  nie spełnia wymogów wyrażenia regualrnego [{}]",
					fileName,
					dcName,
					cond.getFileNameRegExp());
			return false;
		}
	}

	/**
	 * Relies on loadDocumentClass having set a non-null class id on the condition. The logged name
	 * is the document's own class, not the condition's.
	 */
	private boolean validDocumentClass(WfDocument wfDocument, VerificationCondition cond) {
		Long fileId = wfDocument.getFile().getId();
		String dcName = wfDocument.getFile().getDocumentClass().getName();
		// porownoje juz tylko uzyskane Id, bo wczesniej z nazwy generowalem obiekt DocumentClass i uzyskalem id, lub po id weryfikuje istnienie klasy o takim id
		if (cond.getDocumentClassId().equals(wfDocument.getDocumentClassId())) {
			return true;
		} else {
			log.info("Dokument o id [{}] nie należy do klasy [{}]", fileId, dcName);
			return false;
		}
	}
}
