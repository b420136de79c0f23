/*
 * Puts the logged-in user's reports from DBManagement.GetAllReportsForUser on the request as
 * "alReports" and forwards to "showReports".
 */
package com.talrarex.struts.action.reports;

import com.talrarex.database.DBManagement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/** The reports of the logged-in user: the own ones and the public ones. */
public class ShowReportsAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			// Unlike the other actions, a missing session or user goes to the "disconnect"
			// forward, not "welcome".
			return mapping.findForward("disconnect");
		}
		String username = (String) session.getAttribute("username");
		request.setAttribute("alReports", new DBManagement(request).GetAllReportsForUser(username));
		return mapping.findForward("showReports");
	}
}
