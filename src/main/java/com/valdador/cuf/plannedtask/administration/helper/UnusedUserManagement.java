/*
 * Deactivates or deletes users who are no longer part of the imported structure and hands their
 * work to other users. The assignment list is a ';'-separated string of user names, in which
 * <SUPERIOR> stands for the users holding the higher positions of the deactivated user's
 * positions. Users in unusedUsers are dropped from every assignment list, so work is not handed to
 * another user who is being removed. Failures either fall back to a plain deactivation or are only
 * logged.
 */
package com.valdador.cuf.plannedtask.administration.helper;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.Deactivation;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnusedUserManagement {
	private static final Logger log = LoggerFactory.getLogger(UnusedUserManagement.class);

	public static final String DEACTIVATE = "DEACTIVATE";
	private static final String SUPERIOR = "<SUPERIOR>";

	private List<User> unusedUsers;
	private UserService userService;
	
	public UnusedUserManagement(List<User> unusedUsers, UserService userService) {
		// A null list is replaced by an empty one, so the filter in getAssignmentUsers always has
		// a list to check against.
		this.unusedUsers = unusedUsers != null ? unusedUsers : new ArrayList<>();
		this.userService = userService;
	}

	public void deleteUserIfPossible(User user, String assignmentUsers) {
		String userName = user.getUserName();
		// Any failure during deactivation or deletion is logged and swallowed, so this method does
		// not throw.
		try {
			if(user.isActive()) {
				deactivateUser(user, assignmentUsers);
			}
			userService.deleteUser(userName);
			log.debug("User '{}' has been deleted", userName);
		} catch (Exception e) {
			log.warn("Cannot delete user '{}' because user still has some dependencies in the system. User remains deactivated.", userName);
		}
	}
	
	public void deactivateUser(User user, String assignmentUsers) {
		try {
			if(user.isActive()) {
				Deactivation deactivation = getDeactivation(user, assignmentUsers);
				userService.deactivateUser(deactivation);
				log.debug("Deactivation of user '{}' ", user.getUserName());
			}
		} catch(Exception e) {
			log.warn("Could not deactivate user '{}' with custom assignments. Deactivating user with default settings instead.", user.getUserName());
			userService.deactivateUser(user.getUserName());
		}
	}
	
	private Deactivation getDeactivation(User deactivatedUser, String assignmentUsers) {
		Set<User> users = getAssignmentUsers(deactivatedUser, assignmentUsers);
		if(CollectionUtils.isEmpty(users)) {
			throw new IllegalArgumentException("Could not resolve assignment users.");
		}
		List<User> usersAsList = new ArrayList<>(users);
		
		// The first resolved user, in the order given by the assignment string, becomes the single
		// target for notifications, reports, substitutions, views and other activities. All
		// resolved users are passed to setUsers.
		User defaultUser = usersAsList.get(0);
		Deactivation deactivation = Deactivation.create(deactivatedUser.getUserName());
		deactivation.setNotificationUser(defaultUser);
		deactivation.setReportUser(defaultUser);
		deactivation.setSubstitutionUser(defaultUser);
		deactivation.setViewUser(defaultUser);
		deactivation.setOtherAcitivitiesUser(defaultUser);
		deactivation.setUsers(usersAsList);
		return deactivation;
	}

	private Set<User> getAssignmentUsers(User deactivatedUser, String assignmentUsers) {
		Set<User> users = new LinkedHashSet<>();
		// For "<SUPERIOR>;jan", the superiors are added first, then user jan if UserService finds
		// that user. Names that are not found are skipped, and the LinkedHashSet drops repeats
		// while keeping the order.
		String[] splittedUsers = assignmentUsers.split(";");
		for(String singleUser : splittedUsers) {
			if(singleUser.equalsIgnoreCase(SUPERIOR)) {
				users.addAll(getSuperiorUsers(deactivatedUser));
			} else {
				User user = userService.getUser(singleUser);
				if(user != null) {
					users.add(user);
				}
			}
		}
		return users.stream().filter(user -> !unusedUsers.contains(user)).collect(Collectors.toCollection(LinkedHashSet::new));
	}
	
	private List<User> getSuperiorUsers(User deactivatedUser) {
		return deactivatedUser.getPositions().stream()
			.map(Position::getHigherPosition)
			.filter(Objects::nonNull)
			.map(Position::getUser)
			.filter(Objects::nonNull)
			.distinct()
			.collect(Collectors.toList());
	}
}
