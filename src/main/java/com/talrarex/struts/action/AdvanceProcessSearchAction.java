package com.talrarex.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Shows again the search that the user ran last in this session (the search view kept as session
 * attribute viewId, with its form as advanceSearchBean); without one, the task list.
 */
public class AdvanceProcessSearchAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("welcome");
		}
		if (session.getAttribute("viewId") != null) {
			return new UseUserSearchViewVariablesAction().execute(mapping, form, request, response);
		}
		return new ShowWorkListAction().execute(mapping, form, request, response);
	}
}
