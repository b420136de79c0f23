/*
 * Prepares the document-class page for one process definition. Callers with no session or username
 * are sent to the disconnect forward, and non-admins are sent to welcome. The action then reads
 * the process's doc-class type and loads that definition's document classes only when the type is
 * "selected". The request attributes it sets feed the showProcessDocumentClasses forward.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;

import java.util.ArrayList;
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
public class ProcessDocumentClassAction extends Action {
	@Override
	@Transactional
	public ActionForward execute(ActionMapping mp, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		log.info("******************************ProcessDocumentClassAction********************");
		// getSession(false) does not create a session, so a caller whose session has expired gets
		// null instead of a new empty session.
		HttpSession session = request.getSession(false);
		String username = (session != null) ? (String) session.getAttribute("username") : null;
		if (session == null || username == null)
			return mp.findForward("disconnect");
		if (!Authorization.checkIsUserAdmin(username))
			return mp.findForward("welcome");

		String procTypeId = request.getParameter("procTypeId");

		DBManagement dbm = new DBManagement();
		String processDocClassType = dbm.GetProcessData(procTypeId, "" , "processDocClassType");

		// The list starts empty, so any type other than "selected", including null, still
		// publishes an empty list instead of null.
		List<ProcessDocumentClass> processDocClasses = new ArrayList<ProcessDocumentClass>();
		if("selected".equals(processDocClassType))
			processDocClasses = ServiceFactory.getProcessService().getProcessDefDocumentClasses(procTypeId);

		request.setAttribute("procTypeId", procTypeId);
		request.setAttribute("alProcessDocClasses", processDocClasses);
		request.setAttribute("processDocClassType", processDocClassType);

		return mp.findForward("showProcessDocumentClasses");
	}

}
