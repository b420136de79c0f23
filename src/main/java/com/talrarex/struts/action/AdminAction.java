/*
 * Serves the administration page. A request without a logged-in session is sent to the welcome
 * page. A user whose System.Admin check gives neither 1 nor 0 gets an error message. Otherwise the
 * ids of the loaded process packages and the plugin list go to the request for the showAdmin view.
 */
package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.pwfl.util.SpringContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The administration page, for a user with the right System.Admin: the loaded process packages
 * and the installed plugins, with the links to the administration screens.
 */
public class AdminAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// getSession(false) creates no session, so an anonymous request does not open one here.
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("welcome");
		}
		String username = (String) session.getAttribute("username");
		int right = Authorization.CheckRight("System.Admin", username, false);
		// Both 1 and 0 from CheckRight let the user in; any other result is refused.
		if (right != 1 && right != 0) {
			request.setAttribute("message", "No right to the administration");
			request.setAttribute("messageType", "error");
			return mapping.findForward("showMessage");
		}
		request.setAttribute("packageIds", XpdlPackageManager.getInstance().getPackageIds());
		request.setAttribute("plugins", SpringContext.getBean(PluginFramework.class).getPlugins());
		return mapping.findForward("showAdmin");
	}
}
