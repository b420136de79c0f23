/*
 * Returns the participants of one process definition for the showParticipants view, or sends a
 * request with no logged-in session to the welcome forward.
 */
package com.talrarex.struts.action;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.UsersManagement;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GetParticipantsAction extends Action {

	public static Logger log = Logger.getLogger(GetParticipantsAction.class);
	
	@SuppressWarnings("unchecked")
	public ActionForward execute(final ActionMapping mapping, final ActionForm form, 
			final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		log.debug("******************************GetParticipantsAction********************");
		HttpSession session = request.getSession(false);
		if(session == null || session.getAttribute("username") == null)
		{
			return mapping.findForward("welcome");
		}
		else
		{

			ArrayList alParticipantList = null;
			// A processName of * stands for no specific process: the lookup is skipped and the
			// alParticipantList attribute is set to null.
			String processDefId = request.getParameter("processName");
			
			if(processDefId.compareTo("*")!=0)
			{
				// The package id is resolved from the process definition id and scopes the
				// UsersManagement instance that lists the participants.
				String packageId = SharkFunctions.getPackageManager().getPackageIdByProcessDefinitionId(processDefId);
				UsersManagement userMgmt = new UsersManagement(packageId);
				alParticipantList = userMgmt.GetAllPaticipantsForProcess(processDefId);
			}
			
			request.setAttribute("alParticipantList", alParticipantList);
			return mapping.findForward("showParticipants");
		}
		
	}
		
}
