/*
 * Authenticates a login, and returns the id the user is known by or throws
 * UserAuthorizationException. Without a domain, the Shark authenticator checks the plain user
 * name. With a domain, the domain is loaded and the LDAP authenticator checks the name together
 * with the domain's id and name. The returned id is built by getUserId before authentication runs.
 * As a result, a domain lookup there happens even when the password is wrong.
 */
package com.valdador.pwfl.web.security.internal;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AuthenticationInterceptor;
import com.talrarex.security.authentication.Authenticator;
import com.talrarex.security.authentication.LdapAuthenticator;
import com.talrarex.security.authentication.SharkAuthenticator;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.web.security.UserAuthorization;
import com.valdador.pwfl.web.security.exception.UserAuthorizationException;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserAuthorizationImpl implements UserAuthorization {

	@Autowired
	private UserService us;

	@Autowired
	private DomainService ds;

	private static Logger log = Logger.getLogger(UserAuthorizationImpl.class);

	@Override
	public String authorizeUser(String userName, String password, Long domainId, HttpSession session) {
		Authenticator authenticator = null;
		WorkflowPrincipal principal = null;
		String userId = getUserId(userName, domainId);

		if (domainId == null) {
			principal = new WorkflowPrincipal(userName, password);
			authenticator = new SharkAuthenticator(principal, session, AuthenticationInterceptor.LoginType.PLUSWORKFLOW);
		} else {
			Domain domain = ds.getDomain(domainId);
			// The domain's id is passed as a string next to its name, so the LDAP principal
			// carries both.
			principal = new WorkflowPrincipal(userName, password, domain.getId().toString(), domain.getDomainName());
			authenticator = new LdapAuthenticator(principal, session);
		}

		if (authenticator.authenticate()) {
			log.debug("Uwierzytelnienie użytkownika: " + userName + " w domenie: " + domainId + " powiodło się.");
			return userId;
		} else {
			log.warn("Uwierzytelnienie użytkownika: " + userName + " w domenie: " + domainId + " nie powiodło się.");
			// Each failure ends here, so callers never see a null or empty id.
			throw new UserAuthorizationException();
		}
	}
	
	/**
	 * Without a domain the id is the bare user name. With one it is domain name, slash, user name,
	 * so user "jan" in domain "CORP" gives "CORP/jan".
	 */
	public String getUserId(String userName, Long domainId) {
		if (domainId == null) return userName;
		else {
			Domain domain = ds.getDomain(domainId);
			return domain.getDomainName() + "/" + userName;
		}
	}

	@Override
	public String authorizeUser(String userName, String password, HttpSession session) {
		// Delegates with a null domain, which always takes the Shark path and returns the bare
		// user name.
		return this.authorizeUser(userName, password, null, session);
	}

}
