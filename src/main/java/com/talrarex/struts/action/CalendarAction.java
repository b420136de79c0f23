/*
 * Forwards the session user to the calendar page when their right on the system, workflow,
 * calendar path is 0 or 1. A missing session or username, any other right value, or any exception
 * sends them to "welcome" instead.
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.extern.slf4j.Slf4j;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Slf4j
public class CalendarAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			HttpSession session = request.getSession(false);
			if ((session == null) || (session.getAttribute("username")==null)) {
				return mapping.findForward("welcome");
			}
			String userName = (String) session.getAttribute("username");
			// checkRight returns an integer code for this user on the calendar right path built
			// here, and only that code decides the forward.
			int rights = Authorization.checkRight(RightTreeBuilder.builder().system().workflow().calendar().build(), userName, false, false);
			// rights 1 and 0 both grant access to the calendar
			if (rights == 1 || rights == 0) {
				return mapping.findForward("showCalendar");
			}
		}
		catch (Exception e) {
			// Exceptions are logged and swallowed, so a failing right check lands on the welcome
			// page rather than an error page.
			log.error(e.getMessage(), e);
		}

		return mapping.findForward("welcome");
	}
}
