package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.administration.user.User;

import java.util.List;

/**
 * Hook that decides who may be chosen as a substitute. Invoked through the hook registry; a null
 * answer means no hook decides and the configured delegation user list applies.
 */
public interface SubstitutionHook {

	/**
	 * The users that username may choose as substitute of substitutedUsername, or null to leave the
	 * choice to the default list.
	 */
	List<User> getSubstitutes(String username, String substitutedUsername);
}
