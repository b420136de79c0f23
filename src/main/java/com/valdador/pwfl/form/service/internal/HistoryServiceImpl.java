/*
 * Builds a task history list for one process instance inside a read-only engine transaction.
 * getForProcess opens the transaction, looks the process up through ExecutionAdministration, and
 * turns each activity into a HistoryDto with formatted times, a performer and a state label. Route
 * and tool activities can be left out. The administration connection is disconnected before the
 * commit. On failure the transaction is rolled back and the error rethrown, and a created
 * transaction is cleared in every case.
 */
package com.valdador.pwfl.form.service.internal;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.form.dto.history.HistoryDto;
import com.valdador.pwfl.form.service.HistoryService;
import com.valdador.pwfl.language.LanguageUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.XPDLConstants;
import org.springframework.stereotype.Service;

/**
 * Reads a process's history from the workflow engine: each activity of the process with the times
 * the engine keeps for it (started: first running, else created; finished: closed), the user who
 * accepted it (else the users it is assigned to) and its state's label.
 */
@Service
public class HistoryServiceImpl implements HistoryService {
	private static final Logger log = Logger.getLogger(HistoryServiceImpl.class);
	/**
	 * Each call to format builds its own SimpleDateFormat from this pattern, so no formatter
	 * instance is shared between threads.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	@Override
	public List<HistoryDto> getForProcess(String processId) {
		// Keeps route and tool activities in the list.
		return getForProcess(processId, true);
	}

	@Override
	public List<HistoryDto> getForProcess(String processId, boolean showSystemTasks) {
		SharkTransaction sharkTransaction = null;
		try {
			sharkTransaction = Shark.getInstance().createTransaction();
			// The history is only read, so nothing is written when the commit runs.
			sharkTransaction.setReadOnly(true);
			ExecutionAdministration ea = SharkFunctions.getExecutionAdministration(sharkTransaction);
			List<HistoryDto> history = new ArrayList<HistoryDto>();
			try {
				WfProcess process = ea.getProcess(sharkTransaction, processId);
				if (process == null) {
					// Being a RuntimeException, this passes the first catch below unchanged after
					// the rollback.
					throw new IllegalArgumentException("No process " + processId);
				}
				AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
				for (WfActivity activity : process.get_sequence_step(sharkTransaction, 0)) {
					String activityId = activity.key(sharkTransaction);
					// The activity definition is looked up only when system tasks are to be
					// hidden.
					if (!showSystemTasks && isSystemTask(sharkTransaction, processId, activityId)) {
						continue;
					}
					long started = adminMisc.getActivityStartedTime(sharkTransaction, processId, activityId);
					// A start time of 0 means the activity never ran, so its creation time is
					// shown instead.
					if (started == 0) {
						started = adminMisc.getActivityCreatedTime(sharkTransaction, processId, activityId);
					}
					// An open activity has a finish time of 0, which format turns into an empty
					// cell.
					long finished = adminMisc.getActivityFinishTime(sharkTransaction, processId, activityId);
					String performer = adminMisc.getActivityResourceUsername(sharkTransaction, processId, activityId);
					// With no user who accepted the activity, the users it is assigned to are
					// shown.
					if (performer == null) {
						performer = SharkFunctions.getActivityPerformers(sharkTransaction, activity);
					}
					history.add(new HistoryDto(activity.name(sharkTransaction), format(started), format(finished), performer,
							LanguageUtils.changeStateName(activity.state(sharkTransaction), false)));
				}
			} finally {
				// Runs whether or not the loop throws, and always before the commit.
				ea.disconnect(sharkTransaction);
			}
			sharkTransaction.commit();
			return history;
		} catch (RuntimeException e) {
			rollback(sharkTransaction);
			throw e;
		} catch (Exception e) {
			rollback(sharkTransaction);
			// Checked engine errors are wrapped with the process id and the cause's message.
			throw new IllegalStateException("Cannot read the history of process " + processId + ": " + e.getMessage(), e);
		} finally {
			if (sharkTransaction != null) {
				SharkFunctions.ClearSharkTransaction(sharkTransaction);
			}
		}
	}

	/** Route and tool activities are done by the engine itself, nobody performs them. */
	private boolean isSystemTask(SharkTransaction sharkTransaction, String processId, String activityId) throws Exception {
		Activity definition = SharkFunctions.getActivityDefinition(sharkTransaction, processId, activityId);
		// An activity with no definition counts as a task the user sees.
		if (definition == null) {
			return false;
		}
		int type = definition.getActivityType();
		return type == XPDLConstants.ACTIVITY_TYPE_ROUTE || type == XPDLConstants.ACTIVITY_TYPE_TOOL;
	}

	private static String format(long time) {
		// A time of 0 gives "" rather than the epoch.
		return time == 0 ? "" : new SimpleDateFormat(DATE_FORMAT).format(new Date(time));
	}

	private static void rollback(SharkTransaction sharkTransaction) {
		// Null when createTransaction itself failed.
		if (sharkTransaction == null) {
			return;
		}
		try {
			sharkTransaction.rollback();
		} catch (Exception e) {
			// A failed rollback is only logged, so the exception that caused it still reaches the
			// caller.
			log.error(e.getMessage(), e);
		}
	}
}
