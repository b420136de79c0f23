/*
 * Deletes a saved search view and the records tied to it, after checking that the logged-in user
 * owns it. The tied records are its protection rows, advanced-search variables, operation-panel
 * parameters of type myview and variable-distinguish settings. Afterwards it reloads the user's
 * views of every type and the user's page size for the list page.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelParametersTable;
import com.talrarex.database.variableDistinguish.VariableDistinguishDB;
import com.talrarex.util.UsersManagement;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteUserViewsAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);

        // Without a session or a username the request goes to the disconnect page and nothing is
        // deleted.
        if (session != null && session.getAttribute("username") != null) {
            String sUserName = (String) session.getAttribute("username");
            String sViewId = request.getParameter("viewId");
            DBManagement dbm = new DBManagement();
            // only the owner may delete the view
            UserSearchViewTable usv = dbm.getUserSearchView(sViewId);
            // When no view is found for the id, usv is null and the check passes, so the deletions
            // below still run for that id.
            if (usv != null && !sUserName.equals(usv.getUserName())) {
                return mapping.findForward("welcome");
            }
            ArrayList alUserSearchViewProt = dbm.getUserSearchViewProtection(sViewId);
            // Protection rows are deleted one by one by their own id, and null entries in the list
            // are skipped.
            for (int i = 0; i < alUserSearchViewProt.size(); i++) {
                UserSearchViewProtectionTable usvp = (UserSearchViewProtectionTable) alUserSearchViewProt.get(i);
                if (usvp != null) {
                    dbm.deleteUserSearchViewProtection(usvp.getId().toString());
                }
            }

            dbm.deleteAdvanceSearchVariableForView(sViewId);

            dbm.deleteUserSearchView(sViewId);

            // The object serves as a query example: only the type and the view id are filled in,
            // so the lookup matches parameters of type myview that point at this view.
            OperationPanelParametersTable operationPanelParametersExample = new OperationPanelParametersTable(null, 
                    null, "myview", sViewId, null, null);
            List<OperationPanelParametersTable> alOperationPanelParameters = 
                    OperationPanelMethods.getOperationPanelParametersByExample(operationPanelParametersExample);
            // A null or empty result simply leaves nothing to delete.
            if (alOperationPanelParameters != null && alOperationPanelParameters.size() > 0) {
                for(OperationPanelParametersTable param : alOperationPanelParameters){
                    OperationPanelMethods.deleteOperationPanelParameters(param.getId());
                }
            }
            
            
            VariableDistinguishDB.deleteAllVariableDistinguish(sViewId);

            request.setAttribute("pageSize", UsersManagement.getUserDefinedPageSize(sUserName));
            // The list is reloaded only after all the deletions above have run.
            ArrayList alUserViews = dbm.GetAllUserSearchViewsForUserWithType(sUserName, "all");
            request.setAttribute("alUserViews", alUserViews);
            return mapping.findForward("showUserViews");
        } else {
            return mapping.findForward("disconnect");
        }
    }
}
