/*
 * Removes one document class from a process definition for an admin user, then shows the
 * definition's remaining document classes with a success message. Users without a session or
 * username go to "disconnect"; non-admins go to "welcome".
 */
package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.extern.slf4j.Slf4j;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Transactional
public class DeleteProcessDocumentClassAction extends Action {
	

	public ActionForward execute (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		log.info("******************************DeleteProcessDocumentClassAction********************");
		
		// getSession(false) avoids creating a session, and the null test guards the attribute
		// read.
		HttpSession session = request.getSession(false);
		String username = session != null ? (String)session.getAttribute("username") : null;
		
		if(session==null || username==null)
		{
			return mapping.findForward("disconnect");
		}
		
		if (!Authorization.checkIsUserAdmin(username))
		{
			return mapping.findForward("welcome");
		}
		
		String processDefId = request.getParameter("procTypeId");
		String procDocClassId = request.getParameter("procDocClassId");
		
		ProcessService procService = ServiceFactory.getProcessService();
		// procDocClassId must be a number. A null or non-numeric value makes Long.valueOf throw
		// NumberFormatException, which this method does not catch.
		procService.deleteDocClassFromProcess(Long.valueOf(procDocClassId));
		
		request.setAttribute("auditSuccess", true);
		request.setAttribute("message", MessageHelper.getMessage("Klasa_dokumentow_zostala_pomyslnie_usunieta"));
		request.setAttribute("messageType", "success");
		
		// The list is reloaded after the delete, so the page shows only the classes left for
		// procTypeId.
		List<ProcessDocumentClass> alProcessDocClasses = ServiceFactory.getProcessService().getProcessDefDocumentClasses(processDefId);
		request.setAttribute("procTypeId", processDefId);
		request.setAttribute("alProcessDocClasses", alProcessDocClasses);
		return mapping.findForward("showNewProcessDocumentClasses");
	}
}
