/*
 * Deletes a workflow group through Shark's user and group administration, then removes data tied
 * to the group's name. This covers its system right, calendar shares, report and search-view
 * protections, and notification recipient entries. The outcome is reported as a localized success
 * or error message, and the group list is always reloaded for the group view. Without a session
 * user it returns the welcome forward.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

/**
 * Akcja usuwania grupy
 */
public class DeleteGroupAction extends Action
{
	public static Logger log = Logger.getLogger(DeleteGroupAction.class);
	
	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
    		HttpServletResponse response) throws Exception
    {
		log.debug("******************************DeleteGroupAction********************");
		HttpSession session = request.getSession(false);
		if (session != null && session.getAttribute("username") != null)
		{
			// Messages are localized for this request.
			I18N oMessage = new I18N(request);
			DBManagement dbm = new DBManagement();
			String sGroupName = request.getParameter("groupId");
			UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
			// The name is logged before decoding, so the log shows the raw parameter.
			log.debug("Name:" + sGroupName);
			
			sGroupName = Tools.decodeJavaUTF8String(sGroupName);
			boolean bAuditSuccess = true;
			
			try
			{
				// The group is removed from the engine first. If any step throws, the later
				// cleanup steps are skipped, and nothing in this method reverts the steps already
				// done.
				uga.removeGroup(sGroupName);
				Authorization.deleteRight("System", sGroupName, true);
				dbm.deleteUserCalendarShareByShareUserId(sGroupName);
				dbm.deleteReportProtectionByShareUserId(sGroupName, true);
				dbm.deleteUserSearchViewProtectionByShareUserId(sGroupName, true);
				// Notification recipients are matched by the type "group" plus the group name.
				dbm.deleteNotificationRecipientById("group", sGroupName);
				
				request.setAttribute("message", oMessage.getString("Pomyslnie_usunieto_grupe"));
				request.setAttribute("messageType", "success");
				log.debug("Delete OK");
			} catch (Exception e)
			{
				request.setAttribute("message", oMessage.getString("Wystapil_blad_podczas_usuwania_grupy"));
				request.setAttribute("messageType", "error");
				// Any failure in the sequence is reported to the user and audit; the log message
				// names only the missing-group case.
				bAuditSuccess = false;
				log.debug("Group does not exist", e);
			}
			// The list is reloaded on success and on failure alike.
			GroupAdminAction groupAdminAction = new GroupAdminAction();
			ArrayList alGroupList = groupAdminAction.GetGroupList();
			request.setAttribute("groupsInfo", alGroupList);
			request.setAttribute("auditSuccess", bAuditSuccess);
			return mapping.findForward("showNewGroups");
        }
        return mapping.findForward("welcome");
    }
}
