package com.valdador.cuf.administartion.user;

import com.valdador.pwfl.administration.user.User;

import java.util.List;

/**
 * Queries on users in the organizational structure.
 */
public interface UserHelper {

	/**
	 * The superiors of the user: for each of the user's positions, the holder of its higher
	 * position, or, when it has none, the holder of the director position of its unit (unless
	 * that is the position itself). Each superior once, the user never.
	 */
	List<User> findSuperiors(String userName);

	/** Names of the users that hold, in one of the units, a position with one of the roles (role ids as in XPDL). */
	List<String> getUsersInOusWithRoles(List<Long> ouIds, List<String> roleIds);
}
