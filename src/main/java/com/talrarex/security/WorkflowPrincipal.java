package com.talrarex.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * Who is signing in: the login and password as entered and, for a user of a login domain (LDAP),
 * the domain's id and name. The program knows a domain user as "domain/login".
 */
public class WorkflowPrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final String userName;

	private final String password;

	private final String domainId;

	private final String domainName;

	/** A user of the program's own user store. */
	public WorkflowPrincipal(String userName, String password) {
		this(userName, password, null, null);
	}

	/** A user of the login domain with that id and name. */
	public WorkflowPrincipal(String userName, String password, String domainId, String domainName) {
		this.userName = userName;
		this.password = password;
		this.domainId = domainId;
		this.domainName = domainName;
	}

	/** The login as entered (without the domain). */
	@Override
	public String getName() {
		return userName;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getDomainId() {
		return domainId;
	}

	public String getDomainName() {
		return domainName;
	}

	public boolean isDomainUser() {
		return domainName != null && !domainName.isEmpty();
	}

	/** The id the program knows the user by: "domain/login" for a domain user, else the login. */
	public String getUserId() {
		return isDomainUser() ? domainName + "/" + userName : userName;
	}

	@Override
	public String toString() {
		return getUserId();
	}
}
