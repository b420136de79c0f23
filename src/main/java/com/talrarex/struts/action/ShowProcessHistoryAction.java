/*
 * Shows the execution history of one workflow process to a logged-in user. It takes the process id
 * from the request parameter, then from the form, then from the m_sProcessId field, and loads its
 * history. It reads the process name inside a read-only Shark transaction. The history and name go
 * into the session, so a later request with srt=1 can reuse them without reloading. View
 * attributes are set on the request before forwarding to "showProcessHistory".
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.ProcessHistoryForm;
import com.talrarex.util.HistoryVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.bpmn.BPMNController;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.language.LanguageUtils;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.springframework.context.i18n.LocaleContextHolder;

public class ShowProcessHistoryAction extends Action {
	public static Logger log = Logger.getLogger(ShowProcessHistoryAction.class);
	
	// Zewnętrznie ustawione id procesu, używane gdy nie przekazano go w żądaniu
	public String m_sProcessId = null;
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		log.debug("******************************ShowProcessHistoryAction******"
				+ "**************");
		
		ProcessHistoryForm processHistoryForm=(ProcessHistoryForm)form;
		
		// getSession(false) never creates a session, so a missing session or a missing "username"
		// attribute sends the user to "welcome".
		HttpSession session=request.getSession(false);
																								
		if(session == null || session.getAttribute("username") == null)
			return mapping.findForward("welcome");
				
		String refresh="";
		
			// A missing "srt" parameter counts as "0"; only "1", in any case, tries the cached
			// path below.
			refresh = request.getParameter("srt");
			if(refresh==null)
				refresh="0";
			log.debug("Sort:"+refresh);
		
			// If the session already holds a history, the page is shown again from it with no
			// reload. If not, the code falls through to a full load.
			if(refresh.compareToIgnoreCase("1")==0)
			{
				HistoryVariable[] activitiesHistory = (HistoryVariable[])session.getAttribute("activitiesHistory");
				if(activitiesHistory != null)
				{
					log.debug("activitiesHistory not null:"+activitiesHistory);
					return mapping.findForward("showProcessHistory");
				}
				else
				{
					log.debug("viewList null:"+activitiesHistory);
				}
			}		

			
		// The form fills in a value only when the parameter is absent, not when it is empty.
		// m_sProcessId is used when the result is still null or empty.
		String procId = request.getParameter("ProcessId");
		
		String tasks = request.getParameter("tasks");
			
			if(processHistoryForm!=null)
			{
				if(tasks==null)
					tasks=processHistoryForm.getTasks();
				if(procId==null)
					procId=processHistoryForm.getProcessId();
			}
			
			if ( StringUtils.isEmpty(procId) && StringUtils.isNotEmpty(m_sProcessId) )
			{
				log.debug("Pobieram zewnętrzne id procesu:" + m_sProcessId);
				procId = m_sProcessId;
			}
						
			log.debug(" procId: "+procId);
			
			// The history is loaded outside the transaction, so it is stored even if reading the
			// name fails.
			HistoryVariable activitiesHistory[] = HistoryVariable.getProcessHistory(procId);			
			String processName = null;
			SharkTransaction sharkTransaction = null;
			try 
			{
				// On any failure the name stays null, which later gives auditSuccess=false.
				sharkTransaction = Shark.getInstance().createTransaction();
				sharkTransaction.setReadOnly(true);
				
				ExecutionAdministration ea = SharkFunctions.getExecutionAdministration(sharkTransaction);
				WfProcess proc = ea.getProcess( sharkTransaction, procId );
				processName = LanguageUtils.getProcessName(proc.name(sharkTransaction), SharkFunctions.getProcessDefId(sharkTransaction, procId));
				sharkTransaction.commit();
			}
			catch (Exception e) 
			{
				log.error("Nie udało się pobrać nazwy procesu: " + procId, e);
				sharkTransaction.rollback();
			}
			finally
			{
				SharkFunctions.ClearSharkTransaction(sharkTransaction);
			}
			
			Locale locale = LocaleContextHolder.getLocale();
			// "true" in any case selects the "Zadan" label; null or any other value selects
			// "Uzytkownikow".
			if(tasks!=null && tasks.compareToIgnoreCase("TRUE")==0)
				request.setAttribute("viewtasks",MessageHelper.getMessage("Zadan", locale) );
			else
				request.setAttribute("viewtasks", MessageHelper.getMessage("Uzytkownikow", locale));
			 
			
			int uriLenght = request.getRequestURI().length();
			int urlLenght = request.getRequestURL().length();
			String contextPath = request.getRequestURL().toString().substring(0, urlLenght - uriLenght) + request.getContextPath();
				
			session.setAttribute("activitiesHistory",activitiesHistory);
			session.setAttribute("procName",processName);
			request.setAttribute("contextPath", contextPath);
			request.setAttribute("contextPath1", contextPath);
			request.setAttribute("processId", procId);
			request.setAttribute("tasks", tasks);
			request.setAttribute("simulationAvailable", BPMNController.isProcessSimulationAvailable());
			request.setAttribute("actionName", "SimulateProcess");
			request.setAttribute("auditSuccess", processName != null);
			// Boolean.valueOf gives true only for "true" ignoring case; if the property is absent,
			// the default "true" is used.
			request.setAttribute("showGantt", Boolean.valueOf(Shark.getInstance().getProperties().getProperty("GanttChart.Enabled", "true")));
			return mapping.findForward("showProcessHistory");
	}

}
