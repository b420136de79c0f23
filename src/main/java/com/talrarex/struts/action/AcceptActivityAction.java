/*
 * Completes a workflow activity for the logged-in user and then chooses which page to render. It
 * reads the submitted variable lines and ids from the form. It refuses activities whose status is
 * already PROCESSING or SUCCESSFUL, or that fail WfActivityManager.verifyActivity. Otherwise it
 * accepts the activity through WfActivityManager and clears the CacheDC entry for it. After a
 * non-concurrent accept it looks up the user's next activity in the same process and runs
 * ProcesActivityAction on it; in every other case the user's default view is shown, and any
 * Throwable ends on the systemMessage page.
 */
package com.talrarex.struts.action;

import com.talrarex.database.workflow.activities.ActivityStatus;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.database.workflow.activities.ActivityStatusType;
import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.dcValidator.CacheValidator.CacheDC;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class AcceptActivityAction extends Action
{
	private static final Logger LOG = Logger.getLogger(AcceptActivityAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            LOG.trace("******************** AcceptActivityAction ********************");
            
            // Passing false means no new session is created; without a logged-in user the request
            // goes to the welcome page.
            HttpSession session = request.getSession(false);
            
            if (session != null && session.getAttribute("username") != null)
            {
                DynaActionForm varForm = (DynaActionForm) form;
                VariableListForm[] variableListForm = (VariableListForm[]) varForm.get("lines");
                String activityId = (String) varForm.get("activityId");
                String processKey = (String) varForm.get("processId");
                // The administrator credentials come from servlet context init parameters and are
                // used both to verify and to accept the activity.
                String sAdminName = session.getServletContext().getInitParameter("Shark_admin_username");
                String sAdminPassword = session.getServletContext().getInitParameter("Shark_admin_password");
                String sUserName = (String) session.getAttribute("username");
                String sUserPassword = (String) session.getAttribute("password");
                String sActionName = request.getParameter("actionName");
                Boolean bCheckForm = Boolean.valueOf(request.getParameter("checkForm"));
                String sDomain = (String) session.getAttribute("domain");
                // Outside the "plusworkflow" domain the user's password is blanked before it
                // reaches getNextWfActivityIdForUser; a null domain keeps it.
                if (sDomain != null && sDomain.compareTo("plusworkflow") != 0)
                {
                    sUserPassword = "";
                }
                
                ActivityStatus activityStatus = ActivityStatusManagerExtended.getActivityCurrentStatus(processKey, activityId);
                // && binds tighter than ||, so the default view is shown when a known status is
                // PROCESSING or SUCCESSFUL, or when verification fails, even if no status record
                // exists.
                if (activityStatus != null && 
                		(activityStatus.getTypeAsEnum() == ActivityStatusType.PROCESSING || activityStatus.getTypeAsEnum() == ActivityStatusType.SUCCESSFUL)
                		|| !WfActivityManager.verifyActivity(activityId, processKey, sAdminName, sAdminPassword))
                {	
                	ShowUserDefaultViewAction showUserDefaultViewAction = new ShowUserDefaultViewAction();
    				return showUserDefaultViewAction.execute(mapping, form, request, response);
                }
                	
                
                WfActivityManager wfActivityManager = new WfActivityManager(variableListForm, activityId, processKey, 
                		sAdminName, sAdminPassword, sUserName, sActionName, bCheckForm);
                wfActivityManager.setXpdl(new I18Nxpdl(request));
                wfActivityManager.acceptActivity();
                // Runs only after acceptActivity returns; if acceptActivity throws, the catch
                // below is reached and this cleanup is skipped.
                CacheDC.cleanCache(activityId);
                
                if (false == wfActivityManager.isAcceptConcurrently()) 
                {
	                // The two empty strings are passed through unchanged to the lookup.
	                String nextActivityId = SharkFunctions.getNextWfActivityIdForUser(sUserName, sUserPassword, "", "", processKey, activityId);
	                if (StringUtils.isNotBlank(nextActivityId))
	                {
	                	ProcesActivityAction procesActivityAction = new ProcesActivityAction();
	                	// The next activity is set both on the action's fields and as request
	                	// attributes before delegating, so its page opens directly without a
	                	// redirect.
	                	procesActivityAction.m_processKey = processKey;
	                	procesActivityAction.m_activityId = nextActivityId;
	                	request.setAttribute("processKey", processKey);
	                	request.setAttribute("activityId", nextActivityId);
	                	request.setAttribute("auditSuccess", true);
	                	return procesActivityAction.execute(mapping, form, request, response);
	                }
                }
                
                // Reached after a concurrent accept, or when no next activity is found for the
                // user.
                request.setAttribute("auditSuccess", true);
				ShowUserDefaultViewAction showUserDefaultViewAction = new ShowUserDefaultViewAction();
				return showUserDefaultViewAction.execute(mapping, form, request, response);
            }
            else
            {
                return mapping.findForward("welcome");
            }
        }
        catch(Throwable e)
        {
        	// Catching Throwable turns any failure, including errors from the workflow engine,
        	// into the systemMessage page with the exception text.
        	LOG.error(e.getMessage(), e);
        	request.setAttribute("message", e.getMessage());
            return mapping.findForward("systemMessage");
        }
    }
}
