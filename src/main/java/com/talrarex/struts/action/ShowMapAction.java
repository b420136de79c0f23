/*
 * Passes the parameters that identify a process map (activity, process, image size, definition and
 * package) unchanged to the "show" view. It also adds whether a current-activity map is available
 * and sets the action name to CurrentActivityMap.
 */
package com.talrarex.struts.action;

import com.talrarex.util.bpmn.BPMNController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowMapAction extends Action {
	public static Logger log = Logger.getLogger(ShowMapAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		log.debug("****************************** ShowMapAction ********************");
		HttpSession session = request.getSession(false);
		// Without a session that has a username, the request is sent to the welcome forward.
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("welcome");
		}

		// Parameters are copied without checks, so a missing one becomes a null attribute.
		String activityId = request.getParameter("activityId");
		String processId = request.getParameter("processId");
		String imageSize = request.getParameter("imageSize");
		String sProcessDefinitionId = request.getParameter("processDefinitionId");
		String sProcessPackageId = request.getParameter("processPackageId");
	

		request.setAttribute("activityId", activityId);
		request.setAttribute("processId", processId);
		request.setAttribute("imageSize", imageSize);
		request.setAttribute("processDefinitionId", sProcessDefinitionId);
		request.setAttribute("processPackageId", sProcessPackageId);
		// Availability comes from BPMNController and is not tied to the ids in the request.
		request.setAttribute("currentActivityMapAvailable", BPMNController.isCurrentActivityMapAvailable());
		
		request.setAttribute("actionName", "CurrentActivityMap");
		return mapping.findForward("show");
	}
}
