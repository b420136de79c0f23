/*
 * Builds the logged-in user's list of open tasks from the workflow engine and hands it to the
 * work-list page. execute checks the session and then calls readWorkList. readWorkList connects to
 * the engine's execution administration with admin credentials taken from servlet context init
 * parameters. It walks the assignments of the user's resource, keeps those whose activity is in an
 * open state, and copies each one into a WorkItem. readWorkList is static and package-visible, so
 * StatsFormAction and UseUserSearchViewVariablesAction reuse the same list.
 */
package com.talrarex.struts.action;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

/**
 * The task list of the logged-in user: every open activity assigned to the user, with its process,
 * each one opened through ProcesActivity.do.
 */
public class ShowWorkListAction extends Action {

	/**
	 * Engine name passed with the admin credentials when readWorkList connects.
	 */
	private static final String ENGINE_NAME = "PlusWorkflow";

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// getSession(false) never creates a session, so a request without one, or a session
		// without "username", goes to the "welcome" forward.
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("welcome");
		}
		String username = (String) session.getAttribute("username");
		request.setAttribute("workList", readWorkList(session, username));
		// The flag is set only on this path; the early "welcome" return leaves it unset.
		request.setAttribute("auditSuccess", true);
		return mapping.findForward("showWorkList");
	}

	/** The open tasks assigned to the user, read through the engine's administration interface. */
	static List<WorkItem> readWorkList(HttpSession session, String username) throws Exception {
		// The admin name falls back to "admin" when the init parameter is missing or blank, while
		// a missing password becomes an empty string.
		String adminName = StringUtils.defaultIfBlank(
				session.getServletContext().getInitParameter("Shark_admin_username"), "admin");
		String adminPassword = StringUtils.defaultString(
				session.getServletContext().getInitParameter("Shark_admin_password"));
		ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
		// connect runs before the try, so a failed connect propagates without a disconnect; once
		// connected, the finally block always disconnects.
		ea.connect(adminName, adminPassword, ENGINE_NAME, null);
		try {
			List<WorkItem> items = new ArrayList<WorkItem>();
			WfResource resource = ea.getResource(username);
			// A user the engine does not know gets an empty list rather than an error, and the
			// finally block still disconnects.
			if (resource == null) {
				return items;
			}
			for (WfAssignment assignment : resource.get_sequence_work_item(0)) {
				WfActivity activity = assignment.activity();
				// Only states beginning with "open" pass, for example "open.running" or
				// "open.not_running.not_started"; a "closed.completed" activity or an assignment
				// without an activity is skipped.
				if (activity == null || !activity.state().startsWith("open")) {
					continue;
				}
				WorkItem item = new WorkItem();
				item.processKey = activity.container().key();
				item.processName = activity.container().name();
				// The definition id needs a second admin call per task, resolved through the name
				// of the process's manager.
				item.processDefId = Shark.getInstance().getAdminInterface().getAdminMisc()
						.getProcessMgrProcDefId(activity.container().manager().name());
				item.activityId = activity.key();
				item.activityName = activity.name();
				item.state = activity.state();
				item.accepted = assignment.get_accepted_status();
				// Holds the time of the activity's last state change, or null when the engine
				// reports none.
				item.since = activity.last_state_time() != null ? activity.last_state_time().getTimestamp() : null;
				@SuppressWarnings("unchecked")
				Map<String, Object> context = activity.process_context();
				// A null process context becomes an empty map, so pages can read variables without
				// a null check.
				item.variables = context != null ? context : new HashMap<String, Object>();
				items.add(item);
			}
			return items;
		} finally {
			try {
				// A failing disconnect is swallowed so it cannot replace the returned list or an
				// exception thrown while reading.
				ea.disconnect();
			} catch (Exception e) {
				// the connection is dropped either way
			}
		}
	}

	/** One task of the list. */
	public static class WorkItem {
		/**
		 * Fields are set directly by readWorkList and there are no setters, so only the enclosing
		 * class fills a WorkItem; processKey is the instance key that other actions match against
		 * search results.
		 */
		private String processKey;
		private String processName;
		private String processDefId;
		private String activityId;
		private String activityName;
		private String state;
		private boolean accepted;
		private Date since;
		private Map<String, Object> variables;

		public String getProcessKey() { return processKey; }
		public String getProcessName() { return processName; }
		public String getProcessDefId() { return processDefId; }
		public String getActivityId() { return activityId; }
		public String getActivityName() { return activityName; }
		public String getState() { return state; }
		public boolean isAccepted() { return accepted; }
		public Date getSince() { return since; }
		public Map<String, Object> getVariables() { return variables; }
	}
}
