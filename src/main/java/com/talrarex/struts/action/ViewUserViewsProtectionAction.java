/*
 * Shows the owner of a saved search view the list of users that view is shared with. Requests
 * without a session user go to disconnect, and a view owned by someone else sends the request to
 * welcome.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.UserViewForm;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewUserViewsProtectionAction extends Action {
    
    public static Logger log = Logger.getLogger(ViewUserViewsProtectionAction.class);
    
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        
        log.debug("**********ViewUserViewsProtectionAction*****************");
        

        UserViewForm userViewForm = (UserViewForm)form;
                
        HttpSession session = request.getSession(false);
                
        if ( session == null || session.getAttribute( "username" ) == null ) {
            return( mapping.findForward( "disconnect" ) );
        }
        
        // The view id comes from the request parameter, not from the form.
        String viewId = request.getParameter("viewId");
        
        ArrayList alSharedUser = null;
        
        DBManagement dbm = new DBManagement();
        // only the owner sees whom the view is shared with
        UserSearchViewTable usv = dbm.getUserSearchView(viewId);
        // A view id that finds no view skips the owner check, and its share list is still loaded.
        if (usv != null && !session.getAttribute("username").equals(usv.getUserName())) {
            return mapping.findForward("welcome");
        }
        alSharedUser = dbm.getUserSearchViewProtection(viewId);
        
        // The share list is passed to the view on the request under alSharedUser.
        request.setAttribute("alSharedUser", alSharedUser);
        
        
        
        return mapping.findForward("showNewUserViewsShare");

    }       
}
