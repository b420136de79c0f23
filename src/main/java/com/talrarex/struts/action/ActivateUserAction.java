/*
 * Activates a user account chosen from the administration list and re-renders the new-users page
 * with a success or error message. The account name arrives URL-encoded in the userId parameter.
 * Whether activation succeeds or fails, the user list is reloaded through UsersAdminAction, and
 * its page sizes and rows are put on the request.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.ServiceException;

import java.net.URLDecoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ActivateUserAction extends Action
{
	public static Logger log = Logger.getLogger(ActivateUserAction.class);
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		log.debug("******************************ActivateUserAction********************");
		HttpSession session = request.getSession(false);
		// Name of the administrator performing the activation, used below to build the reloaded
		// user list.
		String username = (String) session.getAttribute("username");
		
		String sUserName = request.getParameter("userId");
		// Decoded as UTF-8, then stripped of every apostrophe, so "ab%27c" becomes "ab'c" and
		// finally "abc".
		sUserName = URLDecoder.decode(sUserName, "UTF-8");
		sUserName = sUserName.replaceAll("[']", "");
		
		try {
			UserService us = ServiceFactory.getUserService();
			us.activateUser(sUserName);
			
			request.setAttribute("auditSuccess", true);
			
			log.debug("Activate OK");
			request.setAttribute("messageType", "success");
			request.setAttribute("activateMessage", 
					MessageHelper.getMessage("Uzytkownik") + " " +
					sUserName + " " + 
					MessageHelper.getMessage("zostal_aktywowany") + ".");
		} catch (ServiceException e) {
			// Any ServiceException from activation is reported as the licensed user limit being
			// reached, with the maximum taken from LicenseAccessor.
			request.setAttribute("messageType", "error");
			request.setAttribute("activateMessage",
					MessageHelper.getMessage(
							"Licencja_systemu_nie_pozwala_na_liczbe_uzytkownikow_powyzej") + " " + 
					LicenseAccessor.getInstance().getMaxUsers() + ".");
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			request.setAttribute("messageType", "error");
			request.setAttribute("activateMessage", MessageHelper.getMessage("Nieznany_blad"));
		}
		
		// Runs after success and after both error paths, so the page always shows the current
		// list.
		UsersAdminAction userAdminAction = new UsersAdminAction();
		ArrayList alUserList = userAdminAction.GetUserListFromDB(request, username);
		request.setAttribute("iMaxPageSize", userAdminAction.sMaxSize);
		request.setAttribute("iPageSize", userAdminAction.sPageSize);
		request.setAttribute("usersInfo", alUserList);
		
		return mapping.findForward("showNewUsers");
	}
}
