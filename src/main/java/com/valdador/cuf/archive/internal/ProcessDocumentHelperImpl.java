/*
 * Finds the archive documents attached to a process, either for one task or for every instance of
 * one stage, by delegating to DocumentFinder and ActivityFinder within a read-only transaction.
 */
package com.valdador.cuf.archive.internal;

import com.valdador.cuf.archive.ProcessDocumentHelper;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class ProcessDocumentHelperImpl implements ProcessDocumentHelper {

	@Autowired
	private DocumentFinder documentFinder;

	@Autowired
	private ActivityFinder activityFinder;

	@Override
	public List<WfDocument> getDocumentsAttachedInActivity(String processId, String activityId, Boolean onlyAddedHere,
			String... joins) {
		// Boolean.TRUE.equals counts a null onlyAddedHere as false, so null gives the
		// whole-process list and activityId is then ignored.
		if (Boolean.TRUE.equals(onlyAddedHere)) {
			return documentFinder.getDocumentsFromActivity(processId, activityId, joins);
		}
		return documentFinder.getDocumentsFromProcess(processId, joins);
	}

	@Override
	public List<WfDocument> getDocumentsAttachedInStage(String processId, String activityDefId, String... joins) {
		// Keyed by document id, so a document returned by two instances of the stage appears once;
		// LinkedHashMap keeps the order in which documents were first seen.
		Map<Long, WfDocument> documents = new LinkedHashMap<Long, WfDocument>();
		for (Activity activity : activityFinder.findByProcessId(processId)) {
			// A null activityDefId matches no activity, so the result is then an empty list.
			if (activityDefId != null && activityDefId.equals(activity.getActivityDefinitionId())) {
				for (WfDocument doc : documentFinder.getDocumentsFromActivity(processId, activity.getActivityId(), joins)) {
					documents.put(doc.getId(), doc);
				}
			}
		}
		return new ArrayList<WfDocument>(documents.values());
	}
}
