/*
 * Lists the process definitions the logged-in user may start. After the session check, the create
 * right is looked up through Authorization.CheckRight, and only results 0 and 1 let the request
 * continue. Any other result shows an error message. Every workflow process known to
 * XpdlPackageManager is then filtered by access level, and each kept one becomes a small map of
 * id, name and package id for the page.
 */
package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.talrarex.util.XpdlPackageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * The processes the logged-in user may start: the public process definitions of the loaded
 * packages, for a user with the right System.Workflow.Processes.create; each is started through
 * CreateProcess.do?processId=&lt;definition id&gt;.
 */
public class ViewProcessesToStartAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("welcome");
		}
		String username = (String) session.getAttribute("username");
		int right = Authorization.CheckRight("System.Workflow.Processes.create", username, false);
		// Any value other than 1 or 0 refuses the request with an error message instead of the
		// list.
		if (right != 1 && right != 0) {
			request.setAttribute("message", "No right to start processes");
			request.setAttribute("messageType", "error");
			return mapping.findForward("showMessage");
		}
		List<Map<String, String>> processes = new ArrayList<Map<String, String>>();
		for (WorkflowProcess wp : XpdlPackageManager.getInstance().getAllWorkflowProcesses()) {
			// The comparison ignores case and is null-safe, so a process without an access level
			// is skipped.
			if (!"PUBLIC".equalsIgnoreCase(wp.getAccessLevel())) {
				continue;
			}
			// LinkedHashMap keeps the keys in the order id, name, packageId.
			Map<String, String> p = new LinkedHashMap<String, String>();
			p.put("id", wp.getId());
			// A missing or empty name falls back to the definition id, so every entry has a label.
			p.put("name", wp.getName() != null && !wp.getName().isEmpty() ? wp.getName() : wp.getId());
			// packageId stays null when the process has no package.
			p.put("packageId", wp.getPackage() != null ? wp.getPackage().getId() : null);
			processes.add(p);
		}
		request.setAttribute("processes", processes);
		return mapping.findForward("showProcessesToStart");
	}
}
