/*
 * Builds the list of candidate report variables for the search view named by the viewId request
 * parameter and forwards it to the variables page. A first pass over the view's variables finds a
 * procDefId entry and loads the workflow process definition it names. A second pass gives each
 * variable a display name, taken from a fixed map of built-in names or from the matching data
 * field of that process. Each active variable becomes a ReportVariableTable with all aggregation
 * flags set to FALSE, and errors are only logged so the page still opens.
 */
package com.talrarex.struts.action.reports;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.SharkFunctions;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class ShowViewVariablesAction extends Action
{
	public static Logger log = Logger.getLogger(ShowViewVariablesAction.class);
	
	public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
	{
		log.debug("******************************ShowViewVariablesAction********************");
		I18N oMessage = new I18N(request);
		try
		{
			// Built-in search field names map to localized labels, with procStart and taskStart
			// sharing one message key and procFinish and taskFinish sharing another.
			HashMap<String, String> hmVariablesViewName = new HashMap<String, String>();
			
			hmVariablesViewName.put("processType", oMessage.getString("Typ_procesu"));
			hmVariablesViewName.put("procName", oMessage.getString("Nazwa_procesu"));
			hmVariablesViewName.put("procDescr", oMessage.getString("Opis_procesu"));
			hmVariablesViewName.put("procInitiator", oMessage.getString("Inicjator"));
			hmVariablesViewName.put("procStateSelect", oMessage.getString("Status_procesu"));
			hmVariablesViewName.put("realizationPercent", oMessage.getString("Procent_realizacji"));
			hmVariablesViewName.put("procStart", oMessage.getString("Data_rozpoczecia"));
			hmVariablesViewName.put("procFinish", oMessage.getString("Data_zakonczenia"));
			hmVariablesViewName.put("processDeadline", oMessage.getString("Przekroczenie_terminu_w_dn"));
			hmVariablesViewName.put("taskName", oMessage.getString("Nazwa_zadania"));
			hmVariablesViewName.put("taskStateSelect", oMessage.getString("Status_zadania"));
			hmVariablesViewName.put("taskUser", oMessage.getString("Uzytkownik"));
			hmVariablesViewName.put("taskStart", oMessage.getString("Data_rozpoczecia"));
			hmVariablesViewName.put("taskFinish", oMessage.getString("Data_zakonczenia"));
			hmVariablesViewName.put("taskDeadline", oMessage.getString("Przekroczenie_terminu_zadania_w_dn"));
			hmVariablesViewName.put("onlyActiveTask", oMessage.getString("Tylko_zadania_do_wykonania"));			
			hmVariablesViewName.put("onlyLoggedUserTask", oMessage.getString("Tylko_moje_zadania"));
			hmVariablesViewName.put("procDefId", oMessage.getString("n_a"));	
			
			I18NCustom customi18n = new I18NCustom(request);
			
			String viewId = request.getParameter("viewId");
			DBManagement dbm = new DBManagement();
			dbm.getUserSearchView(viewId);
			ArrayList<AdvanceSearchVariableTable> alAdvSearchVariable = dbm.GetAllAdvanceSearchVariableInView(viewId);
			ArrayList<ReportVariableTable> alReportVariables = new ArrayList<ReportVariableTable>();
			
			WorkflowProcess wp = null;
			
			// This lookup finishes before naming starts, because any variable's name may come from
			// the process. The name match ignores case; if several procDefId entries exist the
			// last one wins, and without one wp stays null.
			for(int i=0;i<alAdvSearchVariable.size();i++)
			{
				AdvanceSearchVariableTable advVariable = alAdvSearchVariable.get(i);
				String sVariableName = advVariable.getName();
				if(sVariableName.compareToIgnoreCase("procDefId") == 0)
				{
					String sValue = advVariable.getValue();
					wp = SharkFunctions.getWorkflowProcessByDefId(sValue);
				}
			}
			int iVariableCnt=0;
			for(int i=0;i<alAdvSearchVariable.size();i++)
			{
				AdvanceSearchVariableTable advVariable = alAdvSearchVariable.get(i);
				String sVariableName = advVariable.getName();
				String sVariableViewName = "";
				// Names in the fixed map win over workflow data fields; a variable found in
				// neither keeps an empty display name.
				if(hmVariablesViewName.containsKey(sVariableName))
				{
					sVariableViewName = hmVariablesViewName.get(sVariableName);
				}
				else if(wp != null)
				{
					DataField dataField = wp.getDataField(sVariableName);
					if(dataField != null)
					{
						sVariableViewName = dataField.getName();
					}
				}
				// Only variables whose active flag equals on, ignoring case, are listed, so
				// iVariableCnt always equals the size of alReportVariables.
				if(advVariable.getActive()!=null && advVariable.getActive().compareToIgnoreCase("on")==0)				
				{
					// The report id is left empty, and the grouped, sum, avg, min, max and count
					// flags all start as FALSE.
					ReportVariableTable reportVariable = new ReportVariableTable("",
							sVariableName,
							sVariableViewName,
							advVariable.getSortType(),
							advVariable.getPosition(),
							advVariable.getActive(),
							"FALSE",
							"FALSE",
							"FALSE",
							"FALSE",
							"FALSE",
							"FALSE");
					alReportVariables.add(reportVariable);
					iVariableCnt++;
				}
			}
			
			// Every display name, including the built-in labels already translated through I18N,
			// is passed once more through I18NCustom.
			for(ReportVariableTable reportVariableTable : alReportVariables){
				reportVariableTable.setViewname(customi18n.getString(reportVariableTable.getViewname()));
			}
			
			// As on the new-report page, reportName is the literal string null.
			request.setAttribute("reportName", "null");
			request.setAttribute("VariableCount", iVariableCnt);
			request.setAttribute("alReportVariables", alReportVariables);
			
		}
		catch(Exception e)
		{
			log.error("Exception:" + e.getLocalizedMessage(), e);
		}
		return mapping.findForward("showViewVariables");
    }
}
