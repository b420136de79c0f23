package com.talrarex.struts.action;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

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
 * session): the user's open tasks of the processes that the view's search finds, the search that
 * the start page (SearchAdvanceUserViewAction) and the advanced search run for the view
 * (DBManagement.AdavanceProcessSearch). The page lists the view's process type (processType or
 * procDefId) and process variables with a value; the other fields of the search form (FORM_FIELDS)
 * are not listed. A view the user may not see is refused.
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
		List<AdvanceVariableForm> fields = new ArrayList<AdvanceVariableForm>();
		for (AdvanceSearchVariableTable v : dbm.GetAllAdvanceSearchVariableInView(viewId)) {
			if (!v.isExtra() && StringUtils.isNotEmpty(v.getValue()) && FORM_FIELDS.indexOf(v.getName()) <= 1) {
				conditions.add(v);
			}
			if (!v.isExtra()) {
				AdvanceVariableForm field = new AdvanceVariableForm();
				field.setName(v.getName());
				field.setValue(v.getValue());
				field.setValue2(v.getValue2());
				field.setUpperCase(v.getUppercase());
				fields.add(field);
			}
		}
		Set<String> found = new HashSet<String>();
		for (AdvanceSearchResult r : dbm.AdavanceProcessSearch(fields.toArray(new AdvanceVariableForm[0]), username, 0, 0, 0,
				null, new Vector<String>(), false)) {
			found.add(r.getProcessId());
		}
		List<ShowWorkListAction.WorkItem> result = new ArrayList<ShowWorkListAction.WorkItem>();
		for (ShowWorkListAction.WorkItem item : ShowWorkListAction.readWorkList(session, username)) {
			if (found.contains(item.getProcessKey())) {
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
		request.setAttribute("auditSuccess", true);
		return mapping.findForward("showSearchResult");
	}
}
