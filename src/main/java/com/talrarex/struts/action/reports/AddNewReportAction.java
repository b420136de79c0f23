/*
 * Prepares the page for defining a new report. For a logged-in user it loads that user's search
 * views, passes each view's name and description through I18NCustom, and marks the request as
 * having no report name and no variables yet. Any exception is only logged, so the page is shown
 * even when loading fails.
 */
package com.talrarex.struts.action.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.i18n.I18NCustom;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddNewReportAction extends Action
{
	public static Logger log = Logger.getLogger(AddNewReportAction.class);
	
	public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
	{
		log.debug("******************************AddNewReportAction********************");
		
		try
		{
			HttpSession session = request.getSession(false);
            
            // No session or no username sends the request to the disconnect forward, and
            // getSession(false) avoids creating a session for it.
            if(session == null || session.getAttribute("username")==null) 
            {
                return mapping.findForward("disconnect");
            }
            
            String sUserName = (String)session.getAttribute("username");
            
            I18NCustom customi18n = new I18NCustom(request);
            
            DBManagement dbm = new DBManagement();
            ArrayList<UserSearchViewTable> alUserSearchViews = dbm.GetAllUserSearchViewsForUser(sUserName);
            
            // Each view's description and name are replaced in place by the text I18NCustom
            // returns for them, so the list put on the request holds the translated values.
            for(UserSearchViewTable userView : alUserSearchViews){
            	userView.setViewDescr(customi18n.getString(userView.getViewDescr()));
            	userView.setViewName(customi18n.getString(userView.getViewName()));
            }
            
            request.setAttribute("alUserViews", alUserSearchViews);
            // reportName is the literal string null rather than a null reference, and
            // VariableCount is 0.
            request.setAttribute("reportName", "null");
            request.setAttribute("VariableCount", 0);
		}
		catch(Exception e)
		{
			log.error(e.getLocalizedMessage(), e);
		}
		return mapping.findForward("showAddingNewReport");
	}
}
