/*
 * Deletes one delegation by the id given in the request. It then reloads the delegation list into
 * the request and forwards to the delegation view.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Akcja usuwania delegacji
 */
public class DeleteDelegationAction extends Action
{
	public static Logger log = Logger.getLogger(DeleteDelegationAction.class);
	
	public ActionForward execute(
    		ActionMapping mapping,
    		ActionForm form,
    		HttpServletRequest request,
    		HttpServletResponse response) throws Exception
    {
		log.debug("******************************DeleteDelegationAction********************");
		
		String delegationId = request.getParameter("delegationId");
		
		DBManagement dbm = new DBManagement();
		// The raw parameter goes straight to the delete call. Any exception leaves execute, which
		// declares throws Exception, and no forward is chosen.
		dbm.deleteDelegation(delegationId);
				
		UserDelegationsAction userDelegationsAction = new UserDelegationsAction();
		// The list is rebuilt after the delete, so the view shows the state without the removed
		// delegation.
		ArrayList alDelegations = userDelegationsAction.GetUsersDelegations(request);
		request.setAttribute("alDelegations", alDelegations);
		request.setAttribute("auditSuccess", true);
		return mapping.findForward("showNewDelegations");
    }
}
