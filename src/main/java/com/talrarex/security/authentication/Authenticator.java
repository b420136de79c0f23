package com.talrarex.security.authentication;

/**
 * Checks a sign-in. On success the authenticator registers the signed-in user in the HTTP session
 * it was given (attributes "username", "password", "domain").
 */
public interface Authenticator {

	/** Session attribute holding the id of the signed-in user. */
	String SESSION_USERNAME = "username";

	/** Session attribute holding the password the user signed in with. */
	String SESSION_PASSWORD = "password";

	/** Session attribute holding the user's login domain ("plusworkflow" for the program's own users). */
	String SESSION_DOMAIN = "domain";

	/** The domain value of users of the program's own user store. */
	String OWN_DOMAIN = "plusworkflow";

	/** True when the credentials are right and the user may sign in. */
	boolean authenticate();
}
