/*
 * Removes a user from a workflow group and then shows the user's remaining groups. The removal is
 * guarded against losing private search views: when the group grants the process-view right and
 * the user owns private views, it answers 403 and removes nothing. A request carrying withViews
 * set to true removes the membership and deletes those views too. Without a session user it goes
 * to the disconnect forward.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.util.Authorization;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

/**
 * Akcja usuwania grupy z konta uzytkownika i przejscia do edycji grup
 */
public class DeleteGroupFromUserAction extends Action
{
    public ActionForward execute(
    		ActionMapping mapping,
    		ActionForm form,
    		HttpServletRequest request,
    		HttpServletResponse response) throws Exception
    {
        HttpSession session = request.getSession(false);
        
        if (session != null && session.getAttribute("username") != null) {
        	// Both ids arrive URL-encoded and are decoded as UTF-8 before use.
        	String groupId = URLDecoder.decode(request.getParameter("groupId"), "UTF-8");
        	String userId = URLDecoder.decode(request.getParameter("userId"), "UTF-8");
        	
        	// The call may only set a 403 status without removing anything, and execute still
        	// forwards to the group view in that case.
        	deleteUserFromGroup(userId, groupId, request, response);
        	
        	EditUserAction editUserAction = new EditUserAction();
        	ArrayList alGroupList = editUserAction.GetGroupsForUser(userId);
        	request.setAttribute("groupInfo", alGroupList);
        	
        	return mapping.findForward("showNewGroupsForUser");
        } else {
        	return mapping.findForward("disconnect");
        }        
    }
    
    /**
     * Public and static, so other actions can reuse it. It reads withViews from the request and
     * may write the 403 status to the response.
     */
    public static void deleteUserFromGroup(String userId, String groupId, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	String withViews = request.getParameter("withViews");
    	List<UserSearchViewTable> privateViews = null;
    	DBManagement dbm = new DBManagement();
    	
    	// The guard runs only when withViews is absent and the rights check for the group does not
    	// return -1. It fetches the user's private views so the check and any later deletion share
    	// one list.
    	if (withViews == null && Authorization.checkRight("system.workflow.processes.view", groupId, true, false) != -1) {
    		privateViews = dbm.GetAllUserSearchViewsForUserWithType(userId, "private");
    		
    		if (!privateViews.isEmpty()) {
    			// Returns before the membership change, so a 403 leaves the group and the views
    			// untouched.
    			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
    			return;
    		}
    	}
    	
    	// Boolean.valueOf is true only for "true", ignoring case. Any other present value skips
    	// the guard but keeps the views.
    	boolean deleteViews = Boolean.valueOf(withViews);
    	UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
    	uga.removeUserFromGroup(groupId, userId);
    	
    	if (deleteViews) {
    		// Reuses the list fetched by the guard; otherwise it is loaded now, after the user has
    		// left the group.
    		if (privateViews == null) {
    			privateViews = dbm.GetAllUserSearchViewsForUserWithType(userId, "private");
    		}
    		for (UserSearchViewTable userSearchViewTable : privateViews) {
				// Each private view is deleted by its id as a string.
				dbm.deleteUserSearchView(userSearchViewTable.getId().toString());
			}
    	}    	
    }
}
