package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;

import javax.servlet.http.HttpSession;

/**
 * The authenticator for a principal, as the sign-in code chooses it: a user of the program's own
 * user store is checked by the workflow engine, a domain user against the domain's LDAP. On success
 * the user is registered in the given session (none when it is null).
 */
public final class AuthenticatorFactory {

	private AuthenticatorFactory() {
	}

	public static Authenticator getAuthenticator(WorkflowPrincipal principal, HttpSession session) {
		if (principal.isDomainUser()) {
			return new LdapAuthenticator(principal, session);
		}
		return new SharkAuthenticator(principal, session, AuthenticationInterceptor.LoginType.PLUSWORKFLOW);
	}
}
