package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.ServiceFactory;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.enhydra.shark.utilities.MiscUtilities;

/**
 * Sign-in against the program's own user store (the workflow engine's user table): the user must
 * exist and be active and, for {@link AuthenticationInterceptor.LoginType#PLUSWORKFLOW}, the
 * password's digest must equal the stored one. For {@link AuthenticationInterceptor.LoginType#SSO}
 * the web server has already authenticated the user, so only existence and activity are checked.
 */
public class SharkAuthenticator implements Authenticator {

	private static final Logger log = Logger.getLogger(SharkAuthenticator.class);

	private final WorkflowPrincipal principal;

	private final HttpSession session;

	private final AuthenticationInterceptor.LoginType loginType;

	public SharkAuthenticator(WorkflowPrincipal principal, HttpSession session, AuthenticationInterceptor.LoginType loginType) {
		this.principal = principal;
		this.session = session;
		this.loginType = loginType;
	}

	@Override
	public boolean authenticate() {
		String userId = principal.getUserId();
		UserService us = ServiceFactory.getUserService();
		User user = us.getUser(userId);
		if (user == null) {
			log.warn("Sign-in refused: no user '" + userId + "'");
			return false;
		}
		if (user.isActive() != null && !user.isActive()) {
			log.warn("Sign-in refused: user '" + userId + "' is deactivated");
			return false;
		}
		if (loginType != AuthenticationInterceptor.LoginType.SSO) {
			String digest = MiscUtilities.passwordDigest(principal.getPassword());
			if (digest == null || !digest.equals(user.getPassword())) {
				log.warn("Sign-in refused: wrong password for '" + userId + "'");
				return false;
			}
		}
		register(session, userId, principal.getPassword(), principal.isDomainUser() ? principal.getDomainName() : OWN_DOMAIN);
		return true;
	}

	static void register(HttpSession session, String userId, String password, String domain) {
		if (session == null) {
			return;
		}
		session.setAttribute(SESSION_USERNAME, userId);
		session.setAttribute(SESSION_PASSWORD, password);
		session.setAttribute(SESSION_DOMAIN, domain);
	}

	public WorkflowPrincipal getPrincipal() {
		return principal;
	}

	public AuthenticationInterceptor.LoginType getLoginType() {
		return loginType;
	}
}
