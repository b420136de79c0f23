package com.talrarex.struts.action;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Runs one of the user's saved search views (parameter viewId, else the last view of the
 * session): the user's open tasks of the view's process type (processType or procDefId, a process
 * definition id) whose process variables match every variable of the view that has a value (the
 * value is looked for in the variable's value; case is ignored when the variable is marked
 * uppercase). The other fields of the search form (FORM_FIELDS) are no process variables; they are
 * conditions of the view's process search (SearchAdvanceUserViewAction), not of this list. A view
 * the user may not see is refused.
 */
public class UseUserSearchViewVariablesAction extends Action {

	/** The fields of the advanced search form besides the process variables; the first two name the process type. */
	static final List<String> FORM_FIELDS = Arrays.asList("processType", "procDefId", "procName", "procDescr",
			"procInitiator", "procStateSelect", "realizationPercent", "procStart", "procFinish", "processDeadline",
			"taskName", "taskStateSelect", "taskUser", "taskStart", "taskFinish", "taskDeadline", "taskDeadlineName",
			"onlyActiveTask", "onlyLoggedUserTask", "resultsInOneRow");

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("welcome");
		}
		String username = (String) session.getAttribute("username");
		String viewId = StringUtils.defaultIfBlank(request.getParameter("viewId"), (String) session.getAttribute("viewId"));
		DBManagement dbm = new DBManagement(request);
		if (StringUtils.isBlank(viewId) || !StringUtils.isNumeric(viewId.trim()) || !dbm.CheckUserSearchViews(username, viewId)) {
			request.setAttribute("message", "No search view " + StringUtils.defaultString(viewId) + " for " + username);
			request.setAttribute("messageType", "error");
			return mapping.findForward("showMessage");
		}
		UserSearchViewTable view = dbm.getUserSearchView(viewId);
		List<AdvanceSearchVariableTable> conditions = new ArrayList<AdvanceSearchVariableTable>();
		for (AdvanceSearchVariableTable v : dbm.GetAllAdvanceSearchVariableInView(viewId)) {
			if (!v.isExtra() && StringUtils.isNotEmpty(v.getValue()) && FORM_FIELDS.indexOf(v.getName()) <= 1) {
				conditions.add(v);
			}
		}
		List<ShowWorkListAction.WorkItem> result = new ArrayList<ShowWorkListAction.WorkItem>();
		for (ShowWorkListAction.WorkItem item : ShowWorkListAction.readWorkList(session, username)) {
			if (matches(item, conditions)) {
				result.add(item);
			}
		}
		session.setAttribute("viewId", viewId);
		session.setAttribute("viewName", view.getViewName());
		request.setAttribute("viewId", viewId);
		request.setAttribute("viewName", view.getViewName());
		request.setAttribute("viewDescription", view.getViewDescr());
		request.setAttribute("searchVariable", conditions);
		request.setAttribute("alResult", result);
		return mapping.findForward("showSearchResult");
	}

	static boolean matches(ShowWorkListAction.WorkItem item, List<AdvanceSearchVariableTable> conditions) {
		for (AdvanceSearchVariableTable c : conditions) {
			if (FORM_FIELDS.indexOf(c.getName()) >= 0) {
				if (!c.getValue().trim().equals(item.getProcessDefId())) {
					return false;
				}
				continue;
			}
			Object value = item.getVariables().get(c.getName());
			if (value == null) {
				return false;
			}
			boolean ignoreCase = "on".equalsIgnoreCase(c.getUppercase()) || "true".equalsIgnoreCase(c.getUppercase());
			String have = String.valueOf(value);
			if (ignoreCase ? !StringUtils.containsIgnoreCase(have, c.getValue()) : !have.contains(c.getValue())) {
				return false;
			}
		}
		return true;
	}
}
