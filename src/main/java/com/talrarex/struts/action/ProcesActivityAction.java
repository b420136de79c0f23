package com.talrarex.struts.action;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsSuspendedException;

import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

/**
 * Opens one task (activity of a process) of the logged-in user: the activity, its process and
 * the values of the process variables, with the form that accepts it (AcceptActivity.do). The
 * task comes from the fields m_processKey/m_activityId that a calling action sets, else from the
 * request attributes "processKey" (or "processId") and "activityId", else from the request
 * parameters of the same names. A task that is closed or not assigned to the user is refused
 * with a message; one not yet accepted is opened for the user (ActivityService.openActivity).
 */
public class ProcesActivityAction extends Action {

	private static final Logger log = Logger.getLogger(ProcesActivityAction.class);

	private static final String ENGINE_NAME = "PlusWorkflow";

	public String m_processKey;
	public String m_activityId;

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("welcome");
		}
		String username = (String) session.getAttribute("username");
		String processKey = firstNonBlank(m_processKey, (String) request.getAttribute("processKey"),
				(String) request.getAttribute("processId"), request.getParameter("processKey"),
				request.getParameter("processId"));
		String activityId = firstNonBlank(m_activityId, (String) request.getAttribute("activityId"),
				request.getParameter("activityId"));
		if (processKey == null || activityId == null) {
			request.setAttribute("message", "No task given (processKey and activityId are needed)");
			request.setAttribute("messageType", "error");
			return mapping.findForward("showMessage");
		}

		String adminName = StringUtils.defaultIfBlank(
				session.getServletContext().getInitParameter("Shark_admin_username"), "admin");
		String adminPassword = StringUtils.defaultString(
				session.getServletContext().getInitParameter("Shark_admin_password"));
		ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
		ea.connect(adminName, adminPassword, ENGINE_NAME, null);
		try {
			WfActivity activity;
			try {
				activity = ea.getActivity(processKey, activityId);
			} catch (BaseException e) {
				log.debug("No task " + activityId + " of process " + processKey + ": " + e.getMessage());
				activity = null;
			}
			if (activity == null || !activity.state().startsWith("open")) {
				request.setAttribute("message", "The task " + activityId + " is not open");
				request.setAttribute("messageType", "error");
				return mapping.findForward("showMessage");
			}
			WfAssignment assignment = ea.getAssignment(processKey, activityId, username);
			if (assignment == null) {
				request.setAttribute("message", "The task " + activityId + " is not assigned to " + username);
				request.setAttribute("messageType", "error");
				return mapping.findForward("showMessage");
			}
			// the user's task is opened as it is shown (accepted, running from now), as the mobile task page does
			if (!assignment.get_accepted_status()) {
				try {
					ServiceFactory.getActivityService().openActivity(username, processKey, activityId);
				} catch (ActivityIsSuspendedException e) {
					request.setAttribute("message", e.getMessage());
					request.setAttribute("messageType", "error");
					return mapping.findForward("showMessage");
				}
			}
			Map<String, Object> variables = new TreeMap<String, Object>();
			@SuppressWarnings("unchecked")
			Map<String, Object> context = activity.process_context();
			if (context != null) {
				variables.putAll(context);
			}
			request.setAttribute("processKey", processKey);
			request.setAttribute("activityId", activityId);
			request.setAttribute("activityName", activity.name());
			request.setAttribute("activityDescription", activity.description());
			request.setAttribute("activityState", activity.state());
			request.setAttribute("processName", activity.container().name());
			request.setAttribute("accepted", assignment.get_accepted_status());
			request.setAttribute("variables", variables);
			log.debug("Task " + activityId + " of process " + processKey + " opened by " + username);
			if (request.getAttribute("auditSuccess") == null) { // a calling action's own result (UploadFileAction) stays
				request.setAttribute("auditSuccess", true);
			}
			return mapping.findForward("showActivity");
		} finally {
			try {
				ea.disconnect();
			} catch (Exception e) {
				log.debug("Disconnect failed: " + e.getMessage());
			}
		}
	}

	private static String firstNonBlank(String... values) {
		for (String v : values) {
			if (StringUtils.isNotBlank(v)) {
				return v.trim();
			}
		}
		return null;
	}
}
