/*
 * Logs the call and forwards to showProcesses without reading the request or form; this body never
 * throws the declared BaseException.
 */
package com.talrarex.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.api.client.wfbase.BaseException;

@Slf4j
public class ProcessesAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mp, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws BaseException {
		log.info("******************************ProcessesAction********************");
		// If the Struts mapping does not define this forward name, findForward returns null.
		return mp.findForward("showProcesses");
	}
}
