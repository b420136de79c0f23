package com.talrarex.security.authentication;

import com.talrarex.ldap.LDAPManager;
import com.talrarex.security.WorkflowPrincipal;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Sign-in of a user of a login domain: the directory (LDAP) of the domain must accept the login and
 * password. The user is then known to the program as "domain/login".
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
		SharkAuthenticator.register(session, principal.getUserId(), principal.getPassword(), principal.getDomainName());
		return true;
	}

	public WorkflowPrincipal getPrincipal() {
		return principal;
	}
}
