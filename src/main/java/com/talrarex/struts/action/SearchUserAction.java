/*
 * Collects the user-search criteria from the form into a string map and hands them, with the
 * request and the logged-in user name, to UsersAdminAction.GetUserListFromDB, which returns the
 * user list. The page-size figures are read from that same UsersAdminAction instance after the
 * call. Without a logged-in session the request goes to the welcome page.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.SearchUserForm;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SearchUserAction extends Action
{
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response)
    {
        HttpSession session = request.getSession(false);
        if (session != null && session.getAttribute("username") != null
                )
        {
            String sUserName = (String)session.getAttribute("username");
            // The keys are the names GetUserListFromDB receives with the criteria, so they must
            // stay in step with it.
            HashMap<String, String> hmUserData = new HashMap<String, String>();
            SearchUserForm searchUserForm = (SearchUserForm)form;

            hmUserData.put("userId", searchUserForm.getSearchUserName());
            hmUserData.put("firstname", searchUserForm.getSearchUserFirstName());
            hmUserData.put("lastname", searchUserForm.getSearchUserLastName());
            hmUserData.put("email", searchUserForm.getSearchUserEmail());
            hmUserData.put("positionname", searchUserForm.getSearchUserPosition());
            hmUserData.put("positionsymbol", searchUserForm.getSearchUserPositionSymbol());
            // Stored as the string "true" or "false", since the map holds only strings.
            hmUserData.put("onlyInactive",Boolean.toString(searchUserForm.isOnlyInactive()));

            UsersAdminAction userAdminAction = new UsersAdminAction();
            ArrayList alUserList = userAdminAction.GetUserListFromDB(request, sUserName,
                    hmUserData);
            // Read from the same instance only after GetUserListFromDB has run on it.
            request.setAttribute("iMaxPageSize",userAdminAction.sMaxSize);
            request.setAttribute("iPageSize", userAdminAction.sPageSize);
            request.setAttribute("usersInfo", alUserList);
            request.setAttribute("auditSuccess", true);
            return mapping.findForward("showNewUsers");

        }
        else
        {
        	// wylogowanie
            return mapping.findForward("welcome");
        }
    }
}
