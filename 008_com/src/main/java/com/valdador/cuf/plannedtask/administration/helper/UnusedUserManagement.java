/*
 * Deactivates users the structure import no longer uses, deletes them where the system allows, and
 * hands their activities to chosen replacement users. The assignment string lists user names
 * separated by ';' and may include the <SUPERIOR> token. That token expands to the users holding
 * the higher positions of the deactivated user's positions. Replacements never include anyone from
 * the unused list given to the constructor. If building the custom deactivation fails, the default
 * system deactivation by user name is used instead.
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
		// A null list becomes empty, so the contains filter in getAssignmentUsers needs no null
		// check.
		this.unusedUsers = unusedUsers != null ? unusedUsers : new ArrayList<>();
		this.userService = userService;
	}

	/**
	 * User will be deactivated first and will be deleted if it has no any dependencies
	 * @param user
	 */
	public void deleteUserIfPossible(User user,String assignmentUsers) {
		String userName = user.getUserName();
		try {
			if (user.isActive()) {
				deactivateUser(user,assignmentUsers);
			}
			// Deletion is attempted even for users that were already inactive. Any exception from
			// the fallback deactivation or from deletion is only logged, leaving the user in
			// whatever state it reached.
			userService.deleteUser(userName);
			log.info("User '{}' has been deleted", userName);
		}catch(Exception e) {
			log.warn("Cannot delete user '{}' because user still has some dependencies in the system. User remains deactivated.", userName);
		}
	}
	
	/**
	 * First deactivate user with custom logic. If there will be some errors next user deactivation will be performed with default system action
	 * @param user
	 */
	public void deactivateUser(User user,String assignmentUsers) {
		try {
			if (user.isActive()) {
				Deactivation deactivation = getDeactivation(user,assignmentUsers);
				userService.deactivateUser(deactivation);
				log.info("Deactivation of user '{}' ", user.getUserName());
			}
		}catch(Exception e) {
			log.warn("Could not deactivate user '{}' with custom assignments. Deactivating user with default settings instead.", user.getUserName());
			userService.deactivateUser(user.getUserName());
		}
	}
	
	private Deactivation getDeactivation(User deactivatedUser,String assignmentUsers) {
		Set<User> users = getAssignmentUsers(deactivatedUser,assignmentUsers);
		// An empty result throws, and deactivateUser catches that to fall back to the default
		// deactivation.
		if(CollectionUtils.isEmpty(users)) {
			throw new IllegalArgumentException("Could not resolve assignment users.");
		}
		List<User> usersAsList = new ArrayList<>(users);
		// The first user in insertion order takes notifications, reports, substitutions, views,
		// other activities and favourite sets. With "<SUPERIOR>;jsmith" that is the first superior
		// found, or jsmith if there is none. The full list still goes to setUsers.
		User defaultUser  = usersAsList.get(0); 
		Deactivation deactivation = Deactivation.create(deactivatedUser.getUserName());
		
		deactivation.setNotificationUser(defaultUser);
		deactivation.setReportUser(defaultUser);
		deactivation.setSubstitutionUser(defaultUser);
		deactivation.setViewUser(defaultUser);
		deactivation.setOtherAcitivitiesUser(defaultUser);
		deactivation.setFavouriteSetsUser(defaultUser);
		deactivation.setUsers(usersAsList); 
		return deactivation;
	}
	
	private Set<User> getAssignmentUsers(User deactivatedUser,String assignmentUsers) {
		Set<User> users = new LinkedHashSet<>();
		String[]splittedUsers = assignmentUsers.split(";");
		
		for(String singleUser : splittedUsers) {
			// The token is matched case-insensitively, so "<superior>" also expands.
			if(singleUser.equalsIgnoreCase(SUPERIOR)) {
				users.addAll(getSuperiorUsers(deactivatedUser));
			}else {
				// Names for which getUser returns null are skipped without any message.
				User user = userService.getUser(singleUser);
				if(user != null) {
					users.add(user);
				}
			}
		}
		
		// make sure that no unusedUsers will be assigned 
		return users.stream().filter(user -> !unusedUsers.contains(user))
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}
	
	/**
	 * Takes the user on the higher position of each of the user's positions. It skips positions
	 * with no higher position or no user and drops duplicates.
	 */
	private List<User> getSuperiorUsers(User deactivatedUser) {
		return deactivatedUser.getPositions().stream().map(position -> position.getHigherPosition())
				.filter(Objects::nonNull).map(Position::getUser).filter(Objects::nonNull).distinct().collect(Collectors.toList());
	}
}
