/*
 * Handles a request to remove one element from an operation panel. With a logged-in session it
 * looks up the element named by the parameterId request parameter and forwards to welcome when
 * that element belongs to another user's panel. Otherwise it deletes the element and rebuilds the
 * element list of the user's first panel for the showOperationPanelTable view. Requests without a
 * session or username go to welcome.
 */
package com.talrarex.struts.action.operationPanel;

import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelParametersTable;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.operationPanel.OperationPanelView;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteOperationPanelParameterAction extends Action{
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		// getSession(false) never creates a session, so an anonymous request gets null here and
		// takes the welcome branch.
		HttpSession session = request.getSession(false);
		if((session != null) && (session.getAttribute("username") !=null))
		{
			ArrayList<OperationPanelView> alOperationPanelParams = null;
			
			String sUserName = (String)session.getAttribute("username");
			
			// Kept as text; Long.valueOf below throws NumberFormatException when it is absent or
			// not a number.
			String sParameterId = request.getParameter("parameterId");
			// Stays empty when the user has no panel, and that empty id is still passed to
			// GetAllOperationPanelView.
			String sPanelId = "";
			
			OperationPanelTable operationPanelTable = OperationPanelMethods.getFirstOperationPanelForUser(sUserName);
			if(operationPanelTable!=null)
			{
				sPanelId = operationPanelTable.getId().toString();
			}
			
			// only an element of the user's own panel is deleted
			OperationPanelParametersTable operationPanelParameters = OperationPanelMethods.getOperationPanelParameters(Long.valueOf(sParameterId));
			if(operationPanelParameters != null && !sUserName.equals(operationPanelParameters.getOperation_panel().getUserId()))
			{
				return mapping.findForward("welcome");
			}
			
			OperationPanelMethods.deleteOperationPanelParameters(Long.valueOf(sParameterId));
			
			// The list is built after the delete, so the table shown no longer contains the
			// removed element.
			alOperationPanelParams = OperationPanelView.GetAllOperationPanelView(request, sPanelId);
			
            request.setAttribute("alOperationPanelParams", alOperationPanelParams);
			request.setAttribute("pageSize", UsersManagement.getUserDefinedPageSize(sUserName));
			return mapping.findForward("showOperationPanelTable"); 
		}
		else
			return mapping.findForward("welcome");
	}	
}
