/*
 * Serves, on POST, a JSON store listing the open assignments of one workflow process named by the
 * processId parameter. doPost hands that id to getJsonRecords, which opens a read-only Shark
 * transaction, fetches assignments grouped by activity for three open states, and builds one
 * string map per activity with a localized activity name, state time, acceptance flag and assignee
 * names. getAssigneesRealNames resolves names under a separate user transaction, and the two
 * static helpers clean up that transaction. A failure while building records is logged and gives
 * an empty record list rather than an error status.
 */
package com.talrarex.servlet;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.talrarex.util.json.extjs.objects.JsonStore;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.springframework.context.i18n.LocaleContextHolder;

public class GetProcessAssignmentsServlet extends HttpServlet {

	private static final Logger LOG = Logger
			.getLogger(GetProcessAssignmentsServlet.class);
	private static final long serialVersionUID = -5810595335443215306L;

	/**
	 * Joins the real names of all assignees of one activity, e.g. "Ann, Bob"; each resource key is
	 * read through the caller's Shark transaction, while the name lookup runs in its own user
	 * transaction that is committed on success, rolled back on a Shark exception and released in
	 * every case.
	 */
	private static String getAssigneesRealNames(SharkTransaction sharkTransaction,
			WfAssignment[] wfAssignments) throws BaseException, TransactionException {
		UserGroupAdministration userGroupAdministration = Shark.getInstance()
				.getAdminInterface().getUserGroupAdministration();
		
		StringBuilder assignees = new StringBuilder(0);
		
		UserTransaction userTransaction = null;
		try {
			userTransaction = Shark.getInstance().createUserTransaction();
			for(WfAssignment wfAssignment : wfAssignments) {
				String userName = wfAssignment.assignee(sharkTransaction)
						.resource_key(sharkTransaction);
				assignees.append(userGroupAdministration.getUserRealName(userTransaction, userName));
				assignees.append(", ");
			}
			userTransaction.commit();
		} catch (TransactionException te) {
			rollbackUserTransaction(userTransaction);
			throw te;
		} catch (BaseException be) {
			rollbackUserTransaction(userTransaction);
			throw be;
		} finally {
			releaseUserTransaction(userTransaction);
		}
			
		// Strips the trailing separator, so "Ann, Bob, " becomes "Ann, Bob"; with an empty
		// assignment array nothing was appended and an empty string is returned.
		if(assignees.length() > 1) {
			assignees = assignees.delete(assignees.length() - 2, assignees.length());
		}
		
		return assignees.toString();
	}

	/**
	 * Builds the store records; anything thrown, errors included, is logged and the method returns
	 * an empty list, so a failure and a process without open assignments produce the same output.
	 */
	private static List<Map<String, String>> getJsonRecords(String processId) {
		SharkTransaction sharkTransaction = null;
		
		try {

			sharkTransaction = Shark.getInstance().createTransaction();

			// Only reads are made here, so the transaction is marked read-only before the first
			// query.
			sharkTransaction.setReadOnly(true);
			// Groups assignments by activity id, keeping activities that are running, suspended or
			// not yet started; each array is read at index 0 below, so it must hold at least one
			// assignment.
			Map<String, WfAssignment[]> wfAssignmentsMap = SharkFunctions
					.getWfAssignments(
							sharkTransaction,
							processId,
							new String[] { "open.running",
									"open.not_running.suspended",
									"open.not_running.not_started" });

			String processDefId = SharkFunctions.getProcessDefId(
					sharkTransaction, processId);
			String packageId = XpdlPackageManager.getInstance()
					.getPackageIdByProcessDefinitionId(processDefId);

			// Activity names come from XPDL resources in the current locale, keyed by package id,
			// process definition id and activity definition id together.
			I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());

			List<Map<String, String>> result = new ArrayList<Map<String, String>>(
					wfAssignmentsMap.size());
			// Record ids are positions in the key set's iteration order, e.g. "0", "1", "2" for
			// three activities, and are independent of the activity ids.
			int id = 0;
			for (String activityId : wfAssignmentsMap.keySet()) {
				WfAssignment[] wfAssignments = wfAssignmentsMap.get(activityId);
				WfActivity wfActivity = wfAssignments[0].activity(sharkTransaction);
				String activityDefId = SharkFunctions.getActivityDefId(
						sharkTransaction, processId, activityId);

				Map<String, String> jsonRecord = new HashMap<String, String>();
				jsonRecord.put("id", String.valueOf(id++));
				jsonRecord.put("activityId", activityId);
				jsonRecord.put(
						"activityName",
						xpdl.getString(
								XpdlKey.forPackage(packageId)
										.forProcess(processDefId)
										.forActivity(activityDefId).getKey()));
				jsonRecord.put("assignDate", String.valueOf(wfActivity
						.last_state_time(sharkTransaction).getTime()));
				// The acceptance flag is taken from the first assignment only and stored as the
				// text "true" or "false".
				jsonRecord.put("assigned", String.valueOf(wfAssignments[0]
						.get_accepted_status(sharkTransaction)));
				
				jsonRecord.put("assignees", getAssigneesRealNames(sharkTransaction, wfAssignments));
				result.add(jsonRecord);
			}

			sharkTransaction.commit();

			return result;

		} catch (Throwable e) {
			// Caches are emptied and the transaction rolled back, each in its own try, so a
			// failing first step does not skip the second.
			LOG.error(e.getMessage(), e);
			
			try {
				Shark.getInstance().emptyCaches(sharkTransaction);
			} catch (Exception ex) {
				LOG.error(ex.getMessage(), ex);
			}
			try {
				sharkTransaction.rollback();
			} catch (Exception ex) {
				LOG.error(ex.getMessage(), ex);
			}
		} finally {
			// Runs on both success and failure: process locks held by the transaction are released
			// before the transaction itself.
			try {
				Shark.getInstance().unlockProcesses(sharkTransaction);
			} catch (Exception ex) {
				LOG.error(ex.getMessage(), ex);
			}

			try {
				sharkTransaction.release();
			} catch (Exception ex) {
				LOG.error(ex.getMessage(), ex);
			}
		}

		// Reached only after the catch block has run; the success path returns inside the try.
		return Collections.emptyList();
	}

	/**
	 * Returns at once when no user transaction was created, and logs a TransactionException
	 * instead of rethrowing it so the exception already in flight keeps propagating.
	 */
	private static void releaseUserTransaction(
			UserTransaction userTransaction) {
		if (userTransaction == null) {
			return;
		}
		try {
			userTransaction.release();
		} catch (TransactionException te) {
			LOG.error(te.getMessage(), te);
		}
	}

	/**
	 * Same null check and logging as the release helper, so a rollback failure cannot replace the
	 * exception that caused it.
	 */
	private static void rollbackUserTransaction(
			UserTransaction userTransaction) {
		if (userTransaction == null) {
			return;
		}
		try {
			userTransaction.rollback();
		} catch (TransactionException te) {
			LOG.error(te.getMessage(), te);
		}
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		LOG.trace("****************************** GetActivityStatusesHistoryServlet.doGet ******************************");
		// GET is not served here; the call falls through to HttpServlet's default handling, which
		// answers with an error status.
		super.doGet(req, resp);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		LOG.trace("****************************** GetActivityStatusesHistoryServlet.doPost ******************************");
		PrintWriter printWriter = null;

		try {
			// A missing parameter reaches getJsonRecords as null.
			String processId = req.getParameter("processId");

			JsonStore jsonStore = new JsonStore();
			jsonStore.setRecords(getJsonRecords(processId));

			GsonCustomUtils gsonCustomUtils = new GsonCustomUtils();
			String sJsonData = gsonCustomUtils.getJsonForExtJsonStore(jsonStore);

			resp.setContentType("application/json");
			resp.setCharacterEncoding("UTF-8");
			printWriter = resp.getWriter();
			printWriter.print(sJsonData);

		} catch (Exception e) {
			// Errors are only logged; the response then holds whatever was written so far,
			// possibly an empty body.
			LOG.error(e.getMessage(), e);
		} finally {
			if (printWriter != null) {
				printWriter.close();
			}
		}
	}
}
