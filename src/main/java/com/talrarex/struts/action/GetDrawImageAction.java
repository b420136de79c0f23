package com.talrarex.struts.action;

import com.talrarex.util.drawImage.DrawImageMap;
import com.talrarex.util.drawImage.DrawImageMapBuilder;

import java.io.ObjectOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The map of a process (processId) for the process map applet (GraphProcess): the DrawImageMap of the process,
 * written as a serialized Java object, which the applet reads with an ObjectInputStream.
 */
public class GetDrawImageAction extends Action {

	private static final Logger log = Logger.getLogger(GetDrawImageAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("welcome");
		}
		String processId = request.getParameter("processId");
		log.debug("process map of " + processId);
		DrawImageMap map = DrawImageMapBuilder.build(processId);
		response.setContentType("application/octet-stream");
		try (ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream())) {
			out.writeObject(map);
		}
		return null;
	}
}
