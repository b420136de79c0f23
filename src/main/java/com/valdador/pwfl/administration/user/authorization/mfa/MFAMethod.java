package com.valdador.pwfl.administration.user.authorization.mfa;

/**
 * The second login factor a user has set up: a code sent by e-mail, or a time-based one-time code from
 * an authenticator application.
 */
public enum MFAMethod {
	EMAIL,
	TOTP
}
