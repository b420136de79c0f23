/*
 * Copies process variable values back into a document's indexes. For each index id in the mapping
 * built from an action, it reads the mapped variable from the activity's process context. It then
 * updates the document's indexes in the database by document class id and document id.
 */
package com.talrarex.util.documents.handlers;

import com.talrarex.database.ActionTable;
import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.CoreTools;
import com.talrarex.util.DocumentData;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEvent;
import com.valdador.pwfl.archive.DocumentClassAction;

import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.api.client.wfmodel.WfActivity;

public class RewriteIdxFromActivityToDoc implements DocumentEventHandler {

	String activityId;
	String processId;
	HashMap<String, String> idxMappings;

	/**
	 * The two constructors accept either action type and build the same mapping, from
	 * getActionValue2 or getValue2.
	 */
	public RewriteIdxFromActivityToDoc(String activityId, String processId,
			ActionTable at){
		this.idxMappings = CoreTools.getReverseMappingForAction(at.getActionValue2());
		this.activityId = activityId;
		this.processId = processId;
	}

	public RewriteIdxFromActivityToDoc(String activityId, String processId,
			DocumentClassAction at){
		this.idxMappings = CoreTools.getReverseMappingForAction(at.getValue2());
		this.activityId = activityId;
		this.processId = processId;
	}

	@Override
	public void handleEvent(WfActivityTransaction st, DocumentEvent de)
			throws Exception {
		WfActivity wfActivity = SharkFunctions.getWfActivity(st, processId, activityId);
		Map<String, Object> activityContext = wfActivity.process_context(st);
		HashMap<String, Object> newDocumentContext = new HashMap<String, Object>();

		for (Map.Entry<String, String> idxMapping : idxMappings.entrySet()) {
			// A variable missing from the context gives null, which is still stored under its
			// index id, so every mapped index is passed to the update.
			Object variableValue = activityContext.get(idxMapping.getValue());
			newDocumentContext.put(idxMapping.getKey(), variableValue);
		}

		DocumentData dd = de.getDocument();
		CoreTools.UpdateIndeciesToDB(
				newDocumentContext,
				String.valueOf(dd.getLDocClassId()),
				String.valueOf(dd.getLDocumentId())
		);
	}
}
