package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.SpringContext;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

/**
 * Sign-in against the workflow engine's user store. For
 * {@link AuthenticationInterceptor.LoginType#PLUSWORKFLOW} the engine must accept the login and a
 * non-empty password (a domain user is stored with the empty password's digest); for
 * {@link AuthenticationInterceptor.LoginType#SSO} the web server has already authenticated the
 * user, so the engine must only know the user. A deactivated user is refused either way.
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
		try {
			Shark shark = Shark.getInstance();
			boolean known = loginType == AuthenticationInterceptor.LoginType.SSO
					? shark.getAdminInterface().getUserGroupAdministration().doesUserExist(userId)
					: StringUtils.isNotEmpty(principal.getPassword()) && shark.validateUser(userId, principal.getPassword());
			if (!known) {
				log.warn("Sign-in refused for '" + userId + "': unknown user or wrong password");
				return false;
			}
		} catch (Exception e) {
			log.error("Sign-in of '" + userId + "' could not be checked", e);
			return false;
		}
		User user = SpringContext.getBean(UserService.class).getUser(userId);
		if (user != null && Boolean.FALSE.equals(user.isActive())) {
			log.warn("Sign-in refused: user '" + userId + "' is deactivated");
			return false;
		}
		register(session, userId, principal.getPassword(), principal.isDomainUser() ? principal.getDomainName() : OWN_DOMAIN);
		return true;
	}

	/** Registers the signed-in user in the session (nothing without a session). */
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
