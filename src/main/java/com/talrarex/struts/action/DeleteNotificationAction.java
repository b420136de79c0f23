/*
 * Deletes a notification definition named by the request and then rebuilds the data that the
 * email-notification page for its process needs. The process definition id is read from the
 * definition's first process-activity row before the delete. That id is then used to load the
 * workflow process, its activities, its variables and the remaining notifications, and all of
 * these are placed on the request. Any failure on the way is logged and turned into a localized
 * error message, and the same view is shown either way.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.NotificationProcActTable;
import com.talrarex.i18n.I18N;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.NotificationInfo;
import com.talrarex.util.SharkFunctions;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class DeleteNotificationAction extends Action {
    
    public static Logger log = Logger.getLogger(DeleteNotificationAction.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String procTypeId = "";
        ArrayList<String[]> alActi;

        try {
            HttpSession session = request.getSession(false);
            // getSession(false) creates no session, and a missing session or one without a
            // username goes to the disconnect page before anything is deleted.
            if (session == null||session.getAttribute("username")==null) {
                return mapping.findForward("disconnect");
            }
            
            String notificationDefId = request.getParameter("notificationDefId");
            DBManagement dbManagement = new DBManagement();
            ArrayList<NotificationProcActTable> alNotificationProcActTable = dbManagement.getNotificationProcActByNotificationDefId(notificationDefId);
            // An empty result throws here, before the delete, and ends in the generic error
            // message.
            procTypeId = alNotificationProcActTable.get(0).getProcessDefId();
            
            dbManagement.deleteNotificationDef(notificationDefId);
            
            WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(procTypeId);
            Activities activities = wp.getActivities();
            alActi = new ArrayList<String[]>();
            for (int i = 0; i < activities.size(); i++) {
                Activity activityTMP = (Activity) activities.get(i);
                // Each entry is a two-element array with the activity id at index 0 and its name
                // at index 1.
                alActi.add(new String[]{activityTMP.getId(), activityTMP.getName()});
            }
            ShowVariablesAction showVariablesAction = new ShowVariablesAction();
            ArrayList<ActivityVariable> alVars = showVariablesAction.GetVarablesForProcess(procTypeId);
            
            ArrayList<NotificationInfo> alNotificationInfo = ProcessEmailNotificatonAction.getNotificationInfo(procTypeId, wp);
            
            // These attributes are set only once every step above has succeeded; on an exception
            // the view gets just the message attributes.
            request.setAttribute("alNotificationInfo", alNotificationInfo);
            request.setAttribute("procTypeId", procTypeId);
            request.setAttribute("activities", alActi);
            request.setAttribute("variables", alVars);
            request.setAttribute("auditSuccess", true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            request.setAttribute("messageType", "error");
            request.setAttribute("message", new I18N(request).getString("Nieznany_blad"));
        }
        return mapping.findForward("showProcessEmailNotification");
    }
}
