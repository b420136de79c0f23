package com.talrarex.security.authentication;

/**
 * Sign-in: how the user came to the login ({@link LoginType}).
 */
public final class AuthenticationInterceptor {

	/** How the user signs in. */
	public enum LoginType {
		/** Login and password of the program's own user store. */
		PLUSWORKFLOW,
		/** Single sign-on: the user was already authenticated by the web server (e.g. Kerberos/SPNEGO). */
		SSO
	}

	private AuthenticationInterceptor() {
	}
}
