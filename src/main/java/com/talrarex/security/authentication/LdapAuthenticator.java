package com.talrarex.security.authentication;

import com.talrarex.ldap.LDAPManager;
import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.SpringContext;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Sign-in of a user of a login domain: the directory (LDAP) of the domain must accept the login and
 * password, and the program must hold the user "domain/login" (imported from the directory) and not have
 * deactivated him.
 */
public class LdapAuthenticator implements Authenticator {

	private static final Logger log = Logger.getLogger(LdapAuthenticator.class);

	private final WorkflowPrincipal principal;

	private final HttpSession session;

	public LdapAuthenticator(WorkflowPrincipal principal, HttpSession session) {
		this.principal = principal;
		this.session = session;
	}

	@Override
	public boolean authenticate() {
		if (principal.getDomainId() == null) {
			log.warn("Sign-in refused: no domain given for '" + principal.getName() + "'");
			return false;
		}
		boolean ok = new LDAPManager().AuthorizeUserInDomain(principal.getName(), principal.getPassword(), principal.getDomainId());
		if (!ok) {
			log.warn("Sign-in refused by the directory of domain '" + principal.getDomainName() + "' for '" + principal.getName() + "'");
			return false;
		}
		User user = SpringContext.getBean(UserService.class).getUser(principal.getUserId());
		if (user == null || Boolean.FALSE.equals(user.isActive())) {
			log.warn("Sign-in refused: '" + principal.getUserId() + "' is no user of the program or is deactivated");
			return false;
		}
		SharkAuthenticator.register(session, principal.getUserId(), principal.getPassword(), principal.getDomainName());
		return true;
	}

	public WorkflowPrincipal getPrincipal() {
		return principal;
	}
}
