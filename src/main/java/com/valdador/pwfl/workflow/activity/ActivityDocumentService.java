package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.support.EditableService;

import java.util.List;

import org.enhydra.shark.api.SharkTransaction;

/**
 * The links between archive files and the activities of processes: stored ones, and those still
 * pending in a running engine transaction.
 */
public interface ActivityDocumentService extends EditableService<ActivityDocument, Long> {

	void detachDocument(Long fileId, String processId);

	void detachDocument(WfDocument document, String processId);

	void detachDocumentFromActivity(Long fileId, String processId, String activityId);

	void detachDocumentFromActivity(WfDocument document, String processId, String activityId);

	void detachDocumentsFromActivity(List<Long> fileIds, String processId, String activityId);

	void detachAllDocumentsFromProcess(String processId);

	List<ActivityDocument> getActivityDocuments(Long fileId);

	void rewriteProcessDocuments(String processId, String newActivityId, List<String> prevActivities, SharkTransaction st);
}
