/*
 * Shows the form and recorded variables of one finished activity of a process instance, identified
 * by an activity id and a process key. The ids come from request parameters, or else from the
 * session, or else from the public m_ fields. When the user is not logged in, the ids are parked
 * in the session with an externalClick marker before going to the welcome page, so a later request
 * can pick them up from the session.
 */
package com.talrarex.struts.action;

import com.talrarex.util.HistoryVariable;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.form.FormBuilderService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowDetailHistoryAction extends Action
{
    public static Logger log = Logger.getLogger(ShowDetailHistoryAction.class);
    public String m_histActivityId = "";
    public String m_processKey = "";

    @Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {

        
    	log.debug("******************************ShowDetailHistoryAction********************");
    	HttpSession session = request.getSession(false);
    	String histActivityId = request.getParameter("histActivityId");
        String processKey = request.getParameter("ProcessId");
        String devMode = request.getParameter("devMode");
        
        // fall back to the activityId parameter
        if (histActivityId == null) {
            histActivityId = request.getParameter("activityId");
        }
        
        if (processKey == null) {
        	processKey = request.getParameter("ProcessId");
        }

        // If either id is missing, both are replaced by the session copies, even when one of them
        // was present in the request.
        if ((histActivityId == null || processKey == null) && session != null) {
        	histActivityId = (String) session.getAttribute("histActivityId");
            processKey = (String) session.getAttribute("ProcessId");
            log.debug("SESSION");
        }
        
        if (session == null || session.getAttribute("username") == null) {
        	if (session != null ) {
        		session.setAttribute("externalClick", "ShowDetailHistory");
        		session.setAttribute("histActivityId", histActivityId);
        		session.setAttribute("ProcessId", processKey);
        	}
            return mapping.findForward("welcome");
        }
        	
    	// The marker and the parked ids are cleared here, after they were already read above, so
    	// they serve only the first request made after login.
    	String sExternalClick = (String) session.getAttribute("externalClick");
        if (sExternalClick != null && sExternalClick.compareToIgnoreCase("ShowDetailHistory") == 0) {
        	session.setAttribute("externalClick", null);
        	session.setAttribute("histActivityId", null);
        	session.setAttribute("ProcessId", null);
        }
        
        // Last fallback, used when neither the request nor the session supplied both ids.
        if (histActivityId == null || processKey == null) {
        	histActivityId = m_histActivityId;
            processKey = m_processKey;
        }

        log.debug("histActivityId: " + histActivityId + " processKey: " + processKey);
        
        // Pobranie formataki
        
        HistoryVariable activityHistory = HistoryVariable.getActivityHistory(processKey, histActivityId);     	
        
        FormBuilderService formBuilderService = SpringContext.getBean(FormBuilderService.class);
        
        
        request.setAttribute("processId", processKey);
        request.setAttribute("activityId", histActivityId);
        request.setAttribute("activityHistory", activityHistory);
        request.setAttribute("valdadorForm", formBuilderService.buildHistory(processKey, histActivityId));

        // Boolean.valueOf is true only for "true" in any letter case; a missing devMode gives
        // false.
        request.setAttribute("devMode", Boolean.valueOf(devMode).booleanValue());
        request.setAttribute("auditSuccess", true);
        return mapping.findForward("taskhistory");
    }
}
