/*
 * Declares the user and group operations the program calls; the throws clauses tell callers which
 * failures they must handle. Those failures are a missing group, an existing user or group, and
 * for some methods a missing user. UserNotFoundException is unchecked, so where it appears in a
 * throws clause it only documents the failure, and the compiler forces no caller to catch it.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;

import java.util.List;

/**
 * Users and groups: creation (checked against the licence's user limit), update, activation,
 * deactivation (hand-over of the user's work), deletion, group membership and passwords.
 * The program's implementation is {@code UserServiceImpl} (bean "userService").
 */
public interface UserService {

	/**
	 * UserAlreadyExistException carries the stored user's name and whether that user is active, so
	 * a caller can choose to reactivate a deactivated user instead of failing.
	 */
	void createUser(User user, String groupName) throws GroupNotFoundException, UserAlreadyExistException;

	void updateUser(User user);

	void deleteUser(String userName);

	void activateUser(String userName);

	boolean isActive(String userName) throws UserNotFoundException;

	void deactivateUser(String userName);

	void deactivateUser(String userName, String targetUserName);

	/**
	 * Three deactivation overloads: by name alone, with one target user name, or with a full
	 * Deactivation object.
	 */
	void deactivateUser(Deactivation deactivation);

	User getUser(String userName, String... joins);

	User getUser(String userName, boolean onlyActive, String... joins);

	User getUser(Long id, String... joins);

	User getUser(Long id, boolean onlyActive, String... joins);

	void changeUserPassword(String userName, String password) throws UserNotFoundException;

	/** The form in which a password is stored (and compared). */
	String hashPassword(String password);

	void addUserToGroup(String userName, String groupName) throws UserNotFoundException, GroupNotFoundException;

	/**
	 * The list forms declare fewer exceptions than addUserToGroup and removeUserFromGroup. Because
	 * UserNotFoundException is unchecked, this changes nothing about what a caller must catch for
	 * it.
	 */
	void addUserToGroups(String userName, List<String> groups) throws GroupNotFoundException;

	void removeUserFromGroup(String userName, String groupName) throws UserNotFoundException;

	void removeUserFromGroups(String userName, List<String> groups);

	UserGroup getGroup(Long id, String... joins);

	UserGroup getGroup(String name, String... joins);

	void createGroup(UserGroup group) throws GroupAlreadyExistException;

	void updateGroup(UserGroup group) throws GroupNotFoundException;

	void deleteGroup(String groupName) throws GroupNotFoundException;

	void transferNotifications(String sourceUser, String targetUser);
}
