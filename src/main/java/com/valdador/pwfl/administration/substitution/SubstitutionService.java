package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.administration.user.User;

import java.util.List;

/**
 * Substitutions (delegations) between users: who stands in for a user now, and handing a
 * substitute's substitutions over to another user.
 */
public interface SubstitutionService {

	/**
	 * The users who substitute userName now for the process type processDefId: delegations of
	 * userName for that process type or for every process ("*"), whose period holds today. A null
	 * processDefId takes delegations of every process type.
	 */
	List<User> getSubstituteUsersForProcessType(String userName, String processDefId);

	/**
	 * Makes toUserName the substitute in every substitution where fromUserName is; a substitution
	 * that would make toUserName his own substitute is removed.
	 */
	void transferSubstitute(String fromUserName, String toUserName);
}
