/*
 * Removes the system rights and document-class condition protections of a user or group. Only a
 * logged-in administrator can do this, and the page then shows the refreshed flat list of system
 * protections. Without a session user it goes to the disconnect forward, and a non-admin gets the
 * welcome forward.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Akcja usuwania uprawnien systemowych uzytkownika lub grupy
 */
public class DeleteFlatSystemProtectionAction extends Action
{
    public ActionForward execute(
    		ActionMapping mapping,
    		ActionForm form,
    		HttpServletRequest request,
    		HttpServletResponse response)
    {    		
		HttpSession session = request.getSession(false);
		String username = (session != null ? (String)session.getAttribute("username") : null);
		// Both session and user name must be present before the admin check runs.
		if (session == null || username == null) { return mapping.findForward("disconnect"); }
		if (!Authorization.checkIsUserAdmin(username)) { return mapping.findForward("welcome"); }
		
		String userId = request.getParameter("userId");
		userId = Tools.decodeJavaUTF8String(userId);
		
		String isGroup = request.getParameter("isGroup");
		// new Boolean(String) is true only for "true", ignoring case. A missing or other value
		// treats the id as a user.
		boolean bGroup = new Boolean(isGroup).booleanValue();
		
		// The same decoded id and group flag drive both deletions. The rights entry is removed
		// before the document-class condition protections.
		Authorization.deleteRight("System", userId, bGroup);
		
		DBManagement dbManagement = new DBManagement(request);
		dbManagement.deleteDocClassConditionProtection(userId, bGroup);
		
		RightsAdminAction rightsAdminAction = new RightsAdminAction();
		// The list is rebuilt after both deletions, so the view no longer shows the removed entry.
		ArrayList alSystemProtection = rightsAdminAction.GetFlatSystemRightList();
		request.setAttribute("alSystemProtection", alSystemProtection);
		
		request.setAttribute("auditSuccess", true);
		return mapping.findForward("showFlatSystemProtection");
    }
}
