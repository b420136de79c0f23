package com.talrarex.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProcessPreviewTabAction extends Action {

	public static Logger log = Logger.getLogger(ProcessPreviewTabAction.class);

	/**
	 * This is the main action called from Struts framework.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance.
	 * @param form
	 *            The optional ActionForm bean for this request.
	 * @param request
     *            The HTTP request we are processing.
     * @param response
     *            The HTTP response we are creating.
     * 
     * @exception Exception
     *                if business logic throws an exception
     * @return ActionForward describing where and how control should be
     *         forwarded.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		log.debug("******************************ProcessPreviewTabAction********************");

		HttpSession session = request.getSession(false);

		// check if user is logged in
		if ((session != null) && (session.getAttribute("username") != null)) {
			String processDefId = request.getParameter("procTypeId");
			String actionName = request.getParameter("actionName");
			
			request.setAttribute("processDefId", processDefId);
			request.setAttribute("actionName", actionName);
			
			return mapping.findForward("showBpmnEditor");
			
		}
		return mapping.findForward("welcome");

	}

}
