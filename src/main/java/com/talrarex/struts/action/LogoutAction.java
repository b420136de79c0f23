/*
 * Logs the user out, first passing SSO users through their identity provider where needed, then
 * invalidates the session and redirects. With no session it redirects straight to the welcome page
 * with autoLogin=false. For an SSO provider other than "plusworkflow", the matching Authenticator
 * may send a logout request and end the action there. Its MANUAL_LOGOUT redirect setting picks the
 * final target.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.AuthenticatorRegistry;
import com.valdador.pwfl.security.CustomRedirectInfo;
import com.valdador.pwfl.security.RedirectEvent;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.controller.api.security.sso.SsoAuthenticationController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Akcja do wylogowywania uzytkownika
 * 
 */
@Slf4j
public class LogoutAction extends Action{
	
	/**
	 * Metoda do wylogowania
	 * 
	 * @param ActionMapping mapping - mapping
	 * @param ActionForm form - obiekt formularza
	 * @param HttpServletRequest request - zapytanie do serwera
	 * @param HttpServletResponse response - odpowiedz serwera
	 * 
	 * @return ActionForward - uchwyt do strony
	 * 
	 * @throws Exception
	 */

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception	{
		log.info("******************************LogoutAction********************");

		HttpSession session = request.getSession(false);
		if (session == null) {
			String forwardPath = mapping.findForward("welcome").getPath() + "?autoLogin=false";
			return new ActionForward(forwardPath, true);
		}
			
		String username = (String) session.getAttribute("username");
		log.info("Wylogowywanie uzytkownika: {}", username);
		
		String ssoProvider = (String)session.getAttribute("ssoProvider");
		Boolean logoutBySSO = (Boolean)session.getAttribute(SsoAuthenticationController.LOGOUT_BY_SSO_SESSION_KEY);
		CustomRedirectInfo customRedirectInfo = null;
		// A blank provider or "plusworkflow" counts as a local login and skips all provider steps.
		boolean isSSO = StringUtils.isNotBlank(ssoProvider) && !ssoProvider.equals("plusworkflow");
		if (isSSO) {
			AuthenticatorRegistry authenticatorRegistry = SpringContext.getBean(AuthenticatorRegistry.class);
			Authenticator authenticator = authenticatorRegistry.getAuthenticator(ssoProvider);

			// The provider is asked to log out only when the session is not already flagged as
			// logged out through SSO. If the request is sent, the action returns at once, before
			// the session is invalidated.
			if (logoutBySSO == null || !logoutBySSO) {
				try {
					boolean requestSent = authenticator.sendLogoutRequest(request, response, username);
					if (requestSent) {
						return mapping.findForward("");
					}
				} catch (Exception e) {
					// A failed logout request marks the audit as unsuccessful, and the error is
					// rethrown wrapped.
					request.setAttribute("auditSuccess", false);
					throw new Exception("Send SSO logout request failed", e);
				}
			}

			customRedirectInfo = authenticator.getRedirections().get(RedirectEvent.MANUAL_LOGOUT);
		}
		
		session.setAttribute("isManualLogout", true);
        // Invalidation comes after every session read, because an invalidated session's attributes
        // can no longer be read.
        session.invalidate();

        log.info("Wylogowywanie użytkownika {} przebieglo poprawnie",username);
        request.setAttribute("auditSuccess", true);

		if (customRedirectInfo != null) {
			switch (customRedirectInfo.getRedirectType()) {
				case REDIRECT_TO_URL:
					String redirect = customRedirectInfo.getValue();
					// Example: a value "home.do" becomes "<context path>/home.do"; a value
					// "/home.do" gets no second slash.
					response.sendRedirect(request.getContextPath() + (redirect.startsWith("/") ? redirect : ("/" + redirect)));
					return mapping.findForward("");
				case REDIRECT_TO_PAGE_WITH_HTML:
					// request.getSession() opens a new session here, since the old one is
					// invalidated, to carry the HTML fragment to CustomPage.do.
					request.getSession().setAttribute("htmlFragment", customRedirectInfo.getValue());
					response.sendRedirect(request.getContextPath() + "/CustomPage.do");
					return mapping.findForward("");
				default:
					// Any other redirect type is rejected with IllegalArgumentException.
					throw new IllegalArgumentException();
			}
		} else {
			// Without a custom redirect, the target is the same welcome page with autoLogin=false
			// as in the no-session case.
			String forwardPath = mapping.findForward("welcome").getPath() + "?autoLogin=false";
			return new ActionForward(forwardPath, true);
		}
	}
}
