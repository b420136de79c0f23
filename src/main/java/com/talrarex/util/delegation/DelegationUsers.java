package com.talrarex.util.delegation;

import java.util.ArrayList;

/**
 * A class of the installation (named by Delegation.CustomClass in the configuration) that says to
 * which users a user may delegate tasks.
 */
public interface DelegationUsers {

	/** The user names the user may delegate to; null when the class has no list for the user. */
	ArrayList<String> getUsersList(String userName);
}
