/*
 * Saves a new private report for the logged-in user from a submitted definition form, then shows
 * the report list through ShowReportsAction. The report is bound either to an existing view chosen
 * by id or, when an SQL query is given, to a view that ViewFactory builds and saves from that
 * query. The report name is required and must differ, ignoring case, from the user's other private
 * reports. After the report row is added, one variable row is stored for each form variable with a
 * non-empty name, each linked by the new report id.
 */
package com.talrarex.struts.action.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.ReportVariableForm;
import com.talrarex.util.reports.view.View;
import com.talrarex.util.reports.view.ViewFactory;

import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class SaveReportAction extends Action
{

	public static Logger log = Logger.getLogger(SaveReportAction.class);

	public ActionForward execute(ActionMapping mapping,
	        ActionForm form,
	        HttpServletRequest request,
	        HttpServletResponse response)
	{
		log.debug("******************************SaveAdvanceSearchFormAction********************");
		I18N oMessage = new I18N(request);
		try
		{
			HttpSession session = request.getSession(false);

			if (session == null || session.getAttribute("username") == null)
			{
				return mapping.findForward("disconnect");
			}

			String sUserName = (String) session.getAttribute("username");

			DynaActionForm reportDefinitionForm = (DynaActionForm) form;
			ReportVariableForm reportVariable[] = (ReportVariableForm[]) reportDefinitionForm.get("variable");

			String sViewId = (String) reportDefinitionForm.get("viewId");
			String sqlQuery = (String) reportDefinitionForm.get("sqlQuery");
			
			// A non-empty query overrides any chosen view: clearing sViewId makes the parse below
			// fail and sends control into the query branch.
			if (sqlQuery != null && !sqlQuery.equals("")) {
				sViewId = "";
			}
			String reportName = (String) reportDefinitionForm.get("reportName");

			if (reportName == null || reportName.equals(""))
			{
				request.setAttribute("errorMessage", oMessage.getString("Prosze_wprowadzic_nazwe_raportu"));
				return mapping.findForward("showError");
			}

			String reportDescr = (String) reportDefinitionForm.get("reportDescr");

			String showFormOnResult = (String) reportDefinitionForm.get("showFormOnResult");
			String canFilterResult = (String) reportDefinitionForm.get("canFilterResult");

			DBManagement dbm = new DBManagement();
			ArrayList<?> alReports = dbm.GetAllReportsForUserWithType(sUserName, "private");

			// The duplicate check ignores case, so Sales and SALES clash; only this user's reports
			// of type private are compared.
			for (Object obj : alReports)
			{
				ReportsTable table = (ReportsTable) obj;
				if (table.getReportName().compareToIgnoreCase(reportName) == 0)
				{
					request.setAttribute("errorMessage", oMessage.getString("Raport_o_podanej_nazwie_juz_istnieje"));
					return mapping.findForward("showError");
				}
			}

			// lId holds the id returned by addReport and becomes the parent key of every variable
			// row saved below.
			long lId = -1;
			long viewId;
			
			ReportsTable report;
			try {
				// Control flow depends on this parse. A numeric viewId saves the report against
				// that view, while an empty or non-numeric value throws NumberFormatException and
				// the catch block builds a view from sqlQuery instead.
				viewId = Long.parseLong(sViewId);
				report = new ReportsTable(viewId, reportName,
				        reportDescr, "private", sUserName, showFormOnResult, canFilterResult); 
				lId = dbm.addReport(report);
			}
			catch(NumberFormatException e) {
				// This means that one hasn't selected a view, but a query
				
				// reporting log exception, view id will be auto-generated
				log.debug("Saving SQL view based on query: " + sqlQuery, e);
				
				try {
					ViewFactory viewFactory = new ViewFactory();
					View view = viewFactory.make(sUserName, sqlQuery);
					// The new view is saved under the report name and its returned id is used for
					// the report; view.populate gets the submitted variable array only after the
					// report row has been added.
					viewId = view.save(reportName);
					report = new ReportsTable(viewId, reportName,
			        reportDescr, "private", sUserName, showFormOnResult, canFilterResult); 
					lId = dbm.addReport(report);
					view.populate(reportVariable);
				} catch (SQLException ex) {
					// The SQLException message is treated as semicolon-separated message keys,
					// each translated and joined with " / "; for example keyA;keyB shows the text
					// for keyA, then " / ", then the text for keyB.
					String[] msgs = ex.getMessage().split(";");
					String message = "";
					if(msgs!=null) {
						message += oMessage.getString(msgs[0]);
						for(int i=1; i < msgs.length; i++) {
							message += "  /  ";
							message += oMessage.getString(msgs[i]);
						}
					}
					
					request.setAttribute("errorMessage", message);
					return mapping.findForward("showError");
				}				
			}

			for (int i = 0; i < reportVariable.length; i++)
			{
				// Rows with a null or empty name are not stored, so blank form rows create no
				// variables; only the debug line runs for them.
				if (reportVariable[i].getName() != null && reportVariable[i].getName().compareToIgnoreCase("") != 0)
				{
					ReportVariableTable reportVariableTable = new ReportVariableTable(lId + "",
					        reportVariable[i].getName(),
					        reportVariable[i].getViewname(),
					        reportVariable[i].getSortType(),
					        reportVariable[i].getPosition(),
							reportVariable[i].getActive(),
					        reportVariable[i].getGrouped(),
					        reportVariable[i].getSum(),
					        reportVariable[i].getAvg(),
					        reportVariable[i].getMin(),
					        reportVariable[i].getMax(),
					        reportVariable[i].getCount());
					
					dbm.addReportVariable(reportVariableTable);
					log.debug("Added to DB:" + 
					        reportVariable[i].getName() + " , " + 
					        reportVariable[i].getViewname() + " , " +
					        reportVariable[i].getSortType() + " , " +
					        reportVariable[i].getPosition() + " , " +
							reportVariable[i].getActive() + " , " +
					        reportVariable[i].getGrouped() + " , " +
					        reportVariable[i].getSum() + " , " +
					        reportVariable[i].getAvg() + " , " +
					        reportVariable[i].getMin() + " , " +
					        reportVariable[i].getMax() + " , " +
					        reportVariable[i].getCount());
				}
				else
				{
					log.debug("Added to DB:" + 
					        reportVariable[i].getName() + " , " + 
					        reportVariable[i].getViewname() + " , " +
					        reportVariable[i].getSortType() + " , " +
					        reportVariable[i].getPosition() + " , " +
							reportVariable[i].getActive() + " , " +
					        reportVariable[i].getGrouped() + " , " +
					        reportVariable[i].getSum() + " , " +
					        reportVariable[i].getAvg() + " , " +
					        reportVariable[i].getMin() + " , " +
					        reportVariable[i].getMax() + " , " +
					        reportVariable[i].getCount());
				}
			}
			
			request.setAttribute("auditSuccess", true);
			
			// On success the report list is produced by running ShowReportsAction directly with
			// the same mapping, form and request, and its forward is returned.
			ShowReportsAction showReportsAction = new ShowReportsAction();
			return showReportsAction.execute(mapping, form, request, response);
		}
		catch (Exception e)
		{
			// Any other exception, including one raised while storing variables after the report
			// row was added, shows the generic report error message.
			log.error("Exception:" + e.getLocalizedMessage());
			request.setAttribute("errorMessage", oMessage.getString("Raport_zawiera_bledy"));
			return mapping.findForward("showError");
		}
	}
}
