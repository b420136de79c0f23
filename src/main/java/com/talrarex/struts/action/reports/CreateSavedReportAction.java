/*
 * Opens a saved report for the logged-in user and shows its first page. After the session check,
 * ReportPermissions decides whether the user may use the given reportId. The report row is loaded
 * through DBManagement and opened as a _SavedReport, which is kept in the session under "report".
 * The request is then passed to a new ReportFilterAction with the same mapping, form, request and
 * response. Errors while loading or opening are logged and shown as a localized error page.
 */
package com.talrarex.struts.action.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportsTable;
import com.talrarex.util.reports.ReportPermissions;
import com.talrarex.util.reports._SavedReport;
import com.valdador.pwfl.i18n.MessageHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Runs a saved report (reportId) that the user may use: keeps it in the session as "report", where
 * ReportFilterAction pages, sorts, filters and exports it, and shows its first page.
 */
public class CreateSavedReportAction extends Action {

	private static final Logger log = Logger.getLogger(CreateSavedReportAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("welcome");
		}
		String userName = (String) session.getAttribute("username");
		String reportId = request.getParameter("reportId");
		// reportId is passed as received, even when the parameter is absent, and the permission
		// check alone decides.
		if (!ReportPermissions.reportPermissions(userName, reportId)) {
			request.setAttribute("errorMessage", MessageHelper.getMessage("Brak_uprawnien"));
			return mapping.findForward("showReportError");
		}
		try {
			ReportsTable table = new DBManagement().getReport(reportId);
			// The session copy is replaced on each successful open, so a later report overwrites
			// the previous one.
			session.setAttribute("report", _SavedReport.open(table, userName));
		} catch (Exception e) {
			// The stack trace goes only to the log; the user sees the localized message.
			log.error("Exception:" + e.getLocalizedMessage(), e);
			request.setAttribute("errorMessage", MessageHelper.getMessage("Raport_zawiera_bledy"));
			return mapping.findForward("showReportError");
		}
		// The first page comes from the delegated action, so its forward is returned as is.
		return new ReportFilterAction().execute(mapping, form, request, response);
	}
}
