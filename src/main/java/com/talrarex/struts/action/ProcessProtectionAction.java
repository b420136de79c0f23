/*
 * Forwards to the process protections page and passes the procTypeId request parameter through as
 * a request attribute; unlike the document-class action, it makes no session or admin check.
 */
package com.talrarex.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Slf4j
public class ProcessProtectionAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mp, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		log.info("******************************ProcessProtectionAction********************");
		
		// The parameter is copied as is, so a missing parameter stores null.
		request.setAttribute("procTypeId", request.getParameter("procTypeId"));
		return mp.findForward("showProcessProtections");
	}

}
