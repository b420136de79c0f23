/*
 * Copies a document's index values into the variables of one activity of a process. Each index
 * whose id is in the action's mapping overwrites the variable the mapping names. The whole context
 * is then written back to that activity, and unmapped indexes are ignored.
 */
package com.talrarex.util.documents.handlers;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.CoreTools;
import com.talrarex.util.IndexData;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEvent;
import com.valdador.pwfl.archive.DocumentClassAction;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;

public class RewriteIdxFormDocToActivity implements DocumentEventHandler {

	String processId;
	String activityId;
	HashMap<String, String> idxs;

	public RewriteIdxFormDocToActivity(String activityId, String processId,
			DocumentClassAction at) {
		this.activityId = activityId;
		this.processId = processId;
		// Mapping keys are index ids as strings, and values are the ids of the variables they
		// fill.
		this.idxs = CoreTools.getReverseMappingForAction(at.getValue2());
	}

	private static Logger log = Logger
			.getLogger(RewriteIdxFormDocToActivity.class);

	@Override
	public void handleEvent(WfActivityTransaction st, DocumentEvent de)
			throws BaseException, Exception {
		log.debug("Rozpoczynam przepisywanie indeksów z dokumentu do procesu: "
				+ de);
		WfActivity wfActivity = SharkFunctions.getWfActivity(st, processId,
				activityId);
		HashMap<String, Object> activityContext = (HashMap<String, Object>) SharkFunctions
				.GetActivityContext(st, wfActivity);

		List<IndexData> documentContext = de.getDocument().getAlIndecies();

		for (IndexData indexData : documentContext) {
			log.debug("ID: " + indexData.getId() + " VALUE: "
					+ indexData.getValue());
			// The id is turned into a string to match the mapping keys; index 7, for example, is
			// looked up as "7".
			if (idxs.containsKey(String.valueOf(indexData.getId()))) {
				// Unlike the process variant, the value is copied as is, with no replacement for
				// null or empty values.
				String variableValue = indexData.getValue();
				String variableId = idxs
						.get(String.valueOf(indexData.getId()));
				CoreTools.putContextValue(activityContext,
						variableId, variableValue);
			}
		}

		// The activity context is changed only by this single write after the loop.
		SharkFunctions.setActivityContext(st,processId, activityId,activityContext);
		
		log.debug("Zako\u0144czono");

	}
}
