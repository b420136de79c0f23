/*
 * Logs a user in and returns the user id the rest of the application uses.
 */
package com.valdador.pwfl.web.security;

import javax.servlet.http.HttpSession;

public interface UserAuthorization {

	String authorizeUser(String userName, String password, Long domainId, HttpSession session);
	
	String authorizeUser(String username, String password, HttpSession session);
	
}
