/*
 * Imports an organisational structure so that the stored users, groups, positions and units match
 * it. For each user row, buildUser creates or updates the user, sets its groups to exactly those
 * listed, detaches all its positions and attaches the ones built from that user's adjacent rows,
 * creating any missing unit, position, superior or director along the way. Each group name and
 * position or unit symbol it touches is recorded in per-instance sets. removeUnusedElements then
 * deletes everything not recorded, along with the users found earlier by cacheUnusedUsers. So
 * cacheUnusedUsers must run first, and one instance must serve the whole import.
 */
package com.valdador.cuf.plannedtask.administration.helper.internal;

import com.google.common.collect.Lists;
import com.valdador.cuf.administartion.structure.RoleHelper;
import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.plannedtask.administration.helper.ImportStructureMode;
import com.valdador.cuf.plannedtask.administration.helper.UnusedUserManagement;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Component("importStructureOverrideMode")
@Scope("prototype")
public class OverrideMode implements ImportStructureMode {

	private static final Logger log = LoggerFactory.getLogger(OverrideMode.class);

	@Autowired
	private StructureService structureService;

	@Autowired
	protected UserService userService;

	@Autowired
	private RoleService rs;

	@Autowired
	private UserFinder userFinder;

	@Autowired
    protected OrganizationalUnitFinder ouFinder;

	@Autowired
    protected PositionFinder positionFinder;

	@Autowired
	private RoleHelper roleHelper;

	@Autowired
	private UserGroupFinder groupFinder;

	/**
	 * Filled by cacheUnusedUsers and null until then; removeUnusedUsers copies it, and that copy
	 * would throw NullPointerException on null.
	 */
	private List<User> cachedUnusedUsers;

	/**
	 * Records what the import touched. Removal keeps only the positions, units and groups found in
	 * the last three sets.
	 */
	private Set<String> userNames = new HashSet<>();
	private Set<String> positionSymbols = new HashSet<>();
	private Set<String> ouSymbols = new HashSet<>();
	private Set<String> groupNames = new HashSet<>();

	/**
	 * The groups are resolved first, so every listed group exists, created if missing, before the
	 * user joins it. An existing user keeps its password when the password cell is blank, while a
	 * new user gets an empty one. The user is reloaded with its positions so the result shows the
	 * new assignments.
	 */
	@Override
	public User buildUser(final Map<String, String> row, final int i, final List<Map<String, String>> structure)
			throws UserNotFoundException, GroupNotFoundException, UserAlreadyExistException, GroupAlreadyExistException {
		List<UserGroup> groups = initGroups(row);
		String userName = row.get("userName");
		User user = userFinder.findByUserName(userName, false);
		if (user != null) {
			setUserData(user, row);
			user = updateUser(user, row, groups);
			changePassword(user, row.get("password"));
		} else {
			user = new User(userName, getPassword(row.get("password")));
			setUserData(user, row);
			user = createUser(user, groups);
		}

		// Every current position is detached before the rebuild, so a position dropped from the
		// sheet no longer belongs to the user.
		removeUserFromOldPositions(userName);
		List<Position> positions = buildPositions(user, i, structure);
		assignPositionToUser(user, positions);
		return userFinder.findByUserName(userName, "positions");
	}

	private String getPassword(final String pass) {
		return StringUtils.defaultIfBlank(pass, "");
	}

	/**
	 * Reactivates an inactive user, then sets its groups to exactly the listed ones. For example,
	 * a user in A, B and C whose groups cell is "A;C" ends up in A and C only.
	 */
	@Override
	public User updateUser(final User user, final Map<String, String> data, final List<UserGroup> groups)
			throws UserNotFoundException, GroupNotFoundException {
		userNames.add(user.getUserName());
		userService.updateUser(user);
		activateUser(user);

		userService.addUserToGroups(user.getUserName(), toNames(groups));
		removeUserFromOtherGroups(user.getUserName(), groups);

		return user;
	}

	/**
	 * Any failure, checked or unchecked, is rethrown as CUFServiceException.
	 */
	private void activateUser(User user) {
		try {
			if (!user.isActive()) {
				log.debug("Aktywacja uzytkownika: " + user.getUserName());
				userService.activateUser(user.getUserName());
			}
		} catch (Exception e) {
			throw new CUFServiceException(e);
		}
	}

	/**
	 * Users are handled first, then groups, positions and units, each judged against the names
	 * recorded during the import.
	 */
	@Override
	public void removeUnusedElements(String unusedUsersHandleType, String assignmentUsers) throws GroupNotFoundException {
		removeUnusedUsers(unusedUsersHandleType, assignmentUsers);
		removeUnusedGroups();
		removeUnusedPositions();
		removeUnusedOus();
	}

	private void removeUnusedOus() {
		DetachedCriteria criteria = DetachedCriteria.forClass(OrganizationalUnit.class);
		// An empty set adds no restriction, so when no symbol was recorded every unit is deleted.
		if (!ouSymbols.isEmpty()) {
			criteria.add(Restrictions.not(Restrictions.in("symbol", ouSymbols)));
		}
		List<OrganizationalUnit> ous = ouFinder.findByCriteria(criteria);

		for (OrganizationalUnit ou : ous) {
			structureService.deleteOrganizationalUnit(ou.getSymbol());
		}
	}

	private void removeUnusedPositions() {
		DetachedCriteria criteria = DetachedCriteria.forClass(Position.class);
		if (!positionSymbols.isEmpty()) {
			criteria.add(Restrictions.not(Restrictions.in("symbol", positionSymbols)));
		}

		positionFinder.findByCriteria(criteria).forEach(position -> {
			structureService.deletePosition(position.getSymbol());
		});
	}

	private void removeUnusedGroups() throws GroupNotFoundException {
		DetachedCriteria criteria = DetachedCriteria.forClass(UserGroup.class);
		criteria.add(Restrictions.ne("name", "SharkGroup"));
		criteria.add(Restrictions.ne("name", "Administrators"));
		// As with units and positions, with no recorded names every other group is deleted.
		if (!groupNames.isEmpty()) {
			criteria.add(Restrictions.not(Restrictions.in("name", groupNames)));
		}

		List<UserGroup> groups = groupFinder.findByCriteria(criteria);
		for (UserGroup userGroup : groups) {
			userService.deleteGroup(userGroup.getName());
		}
	}

	/**
	 * Works on a copy of the cached list. "DEACTIVATE", in any letter case, deactivates each user;
	 * any other value, including null, takes the delete-if-possible branch.
	 */
	private void removeUnusedUsers(String unusedUsersHandleType, String assignmentUsers) {
		List<User> unusedUsers = new ArrayList<>(cachedUnusedUsers);
		UnusedUserManagement unusedUserManagement = new UnusedUserManagement(unusedUsers, userService);

		if ("DEACTIVATE".equalsIgnoreCase(unusedUsersHandleType)) {
			unusedUsers.forEach(user -> unusedUserManagement.deactivateUser(user, assignmentUsers));
		} else {
			unusedUsers.forEach(user -> unusedUserManagement.deleteUserIfPossible(user, assignmentUsers));
		}
	}

	/**
	 * Reloads the user with its groups and compares groups by name, collecting every current group
	 * that is not listed; the list passed on may be empty.
	 */
	void removeUserFromOtherGroups(String userName, List<UserGroup> groups) {
		User user = userFinder.findByUserName(userName, "groups");
		List<String> toRemove = new ArrayList<String>();
		for (UserGroup actual : user.getGroups()) {
			boolean remove = true;
			for (UserGroup ug : groups) {
				if (actual.getName().equals(ug.getName())) {
					remove = false;
					break;
				}
			}
			if (remove)
				toRemove.add(actual.getName());
		}
		userService.removeUserFromGroups(userName, toRemove);
	}

	/**
	 * The user is created in the first group and then added to the rest, so groups must hold at
	 * least one entry. For example, "A;B;C" creates the user in A and adds it to B and C.
	 */
	@Override
	public User createUser(final User user,
						   final List<UserGroup> groups) throws UserAlreadyExistException, GroupNotFoundException {

		userNames.add(user.getUserName());
		log.debug("USERNAME: " + user.getUserName());
		userService.createUser(user, groups.get(0).getName());
		groupNames.add(groups.get(0).getName());
		if (groups.size() > 1)
			userService.addUserToGroups(user.getUserName(), toNames(groups.subList(1, groups.size())));
		return user;
	}

	/**
	 * Besides converting the groups to names, this marks each name as used, so removeUnusedGroups
	 * keeps those groups.
	 */
	protected List<String> toNames(final List<UserGroup> subList) {
		List<String> names = new ArrayList<String>();
		for (UserGroup ug : subList) {
			names.add(ug.getName());
		}

		groupNames.addAll(names);
		return names;
	}

	/**
	 * Recording the symbol on creation means that a position made during the import survives
	 * removal.
	 */
	@Override
	public Position createPosition(final String name, final String symbol) {
		positionSymbols.add(symbol);
		Position p = new Position(name, symbol);
		structureService.createPosition(p);
		return p;
	}

	@Override
	public OrganizationalUnit createOrganizationalUnit(final String name, final String symbol) {
		ouSymbols.add(symbol);
		OrganizationalUnit ou = new OrganizationalUnit(name, symbol);
		structureService.createOrganizationalUnit(ou);
		return ou;
	}

	@Override
	public void updatePosition(final Position p) {
		positionSymbols.add(p.getSymbol());
		structureService.updatePosition(p);
	}

	@Override
	@Transactional
	public void assignPositionToUser(final User user, final List<Position> positions) {
		for (Position position : positions) {
			structureService.addPositionToUser(user.getUserName(), position.getId());
		}
	}

	@Override
	public void changePassword(final User user, final String pass) {
		if (StringUtils.isNotBlank(pass)) {
			userService.changeUserPassword(user.getUserName(), pass);
		}
	}

	@Override
	public UserGroup createGroup(final String groupName) throws GroupAlreadyExistException {
		groupNames.add(groupName);
		UserGroup ug = new UserGroup(groupName);
		userService.createGroup(ug);
		return ug;
	}

	/**
	 * Replaces the roles rather than merging them: all roles are detached first, so the position
	 * ends with exactly the given ones.
	 */
	@Override
	@Transactional
	public void addRoles(final Position p, final List<Role> roles) {
		rs.detachAllRoles(p.getId());
		for (Role role : roles) {
			rs.addRole(p.getId(), role.getId());
		}
	}

	private void setUserData(final User user, final Map<String, String> data) {
		user.setEmail(data.get("email"));
		user.setFirstName(data.get("firstName"));
		user.setLastName(data.get("lastName"));
		user.setNumber(data.get("number"));
	}

	/**
	 * Splits the groups cell on ";" and finds or creates each group, keeping the order, because
	 * the first group becomes the creation group. A row without a groups value throws
	 * NullPointerException.
	 */
	private List<UserGroup> initGroups(final Map<String, String> row) throws GroupAlreadyExistException {
		final String[] groups = row.get("groups").split(";");
		List<UserGroup> userGroups = new ArrayList<>();
		for (String groupName : groups) {
			UserGroup ug = userService.getGroup(groupName);

			if (ug == null)
				ug = createGroup(groupName);
			userGroups.add(ug);
		}
		return userGroups;
	}

	/**
	 * Only rows with a non-blank position symbol give a position, and null results are dropped, so
	 * the list may be shorter than the user's rows, or empty.
	 */
	private List<Position> buildPositions(final User user, final int i, final List<Map<String, String>> structure) {
		List<Map<String, String>> userPositions = getPositionsForUser(user, i, structure);

		List<Position> positions = new ArrayList<Position>();

		for (Map<String, String> map : userPositions) {
			if (hasPosition(map)) {
				Position position = initPosition(map);
				if (position != null)
					positions.add(position);
			}
		}
		return positions;
	}

	private boolean hasPosition(final Map<String, String> map) {
		if (StringUtils.isBlank(map.get("positionSymbol")))
			return false;
		return true;
	}

	private Position initPosition(final Map<String, String> map) {
		OrganizationalUnit ou = buildOu(map);
		Position position = buildPosition(map, ou);
		setRoles(position, map);

		return position;
	}

	/**
	 * The position and its superior are found or created, and a new superior gets an empty name. A
	 * blank superior symbol yields null, which clears any previous superior before the position is
	 * saved.
	 */
	protected Position buildPosition(final Map<String, String> map,
									 final OrganizationalUnit ou) {

		Position position = initPosition(map.get("positionName"), map.get("positionSymbol"));
		Position higherPosition = initPosition("", map.get("higherPositionSymbol"));
		position.setHigherPosition(higherPosition);
		position.setOrganizationalUnit(ou);
		updatePosition(position);
		return position;
	}

	private void setRoles(final Position position, final Map<String, String> map) {
		if (position != null) {
			List<Role> roles = getRoles(map.get("roles"));
			// A blank roles cell yields an empty list, so the existing roles are kept rather than
			// cleared.
			if (!roles.isEmpty()) {
				addRoles(position, roles);
			}
		}
	}

	/**
	 * Each ";"-separated id must resolve to a role; an unknown id makes Assert.notNull throw
	 * IllegalArgumentException.
	 */
	private List<Role> getRoles(final String sRoles) {
		if (StringUtils.isBlank(sRoles))
			return new ArrayList<Role>();
		String[] roleIds = sRoles.split(";");

		List<Role> roles = new ArrayList<Role>();

		for (String roleId : roleIds) {
			Role r = roleHelper.getRole(roleId);
			Assert.notNull(r, "Rola nie może być pusta");
			roles.add(r);
		}

		return roles;
	}

	/**
	 * Returns null for a blank unit symbol, which leaves the position without a unit. Otherwise
	 * the director position and the superior unit are found or created with empty names, a blank
	 * symbol clears that link, and the unit is saved.
	 */
	protected OrganizationalUnit buildOu(final Map<String, String> map) {
		OrganizationalUnit ou = initOrganizationalUnit(map.get("organizationalUnitName"),map.get("organizationalUnitSymbol"));
		if (ou != null) {
			Position dp = initPosition("", map.get("directorPositionSymbol"));
			OrganizationalUnit hou = initOrganizationalUnit("",map.get("higherOrganizationalUnitSymbol"));
			ou.setHigherOrganizationalUnit(hou);
			ou.setDirectorPosition(dp);
			structureService.updateOrganizationalUnit(ou);
		}
		return ou;
	}

	/**
	 * Symbols of existing positions are recorded here so that removeUnusedPositions keeps them;
	 * createPosition records the symbols of new ones.
	 */
	private Position initPosition(final String name, final String symbol) {
		if (StringUtils.isBlank(symbol))
			return null;

		Position position = positionFinder.findBySymbol(symbol);
		if (position == null) {
			position = createPosition(name, symbol);
		} else {
			positionSymbols.add(symbol);
		}

		return position;
	}

	private OrganizationalUnit initOrganizationalUnit(final String name,
													  final String symbol) {
		if (StringUtils.isBlank(symbol))
			return null;
		OrganizationalUnit ou = ouFinder.findBySymbol(symbol);
		if (ou == null) {
			ou = createOrganizationalUnit(name, symbol);
		} else {
			ouSymbols.add(symbol);
		}

		return ou;
	}

	/**
	 * Collects rows from index i onwards while the login equals the user's, so one user's rows
	 * must be adjacent. For example, logins x, x, y with i 0 give rows 0 and 1.
	 */
	private List<Map<String, String>> getPositionsForUser(final User user, final int i,
														  final List<Map<String, String>> structure) {
		List<Map<String, String>> userPositions = new ArrayList<Map<String, String>>();

		int offset = i;

		while (structure.size() > offset
				&& structure.get(offset).get("userName").equals(user.getUserName())) {
			userPositions.add(structure.get(offset));
			offset++;
		}
		return userPositions;
	}

	private void removeUserFromOldPositions(final String username) {
		structureService.detachAllPositions(username);
	}

	/**
	 * Selects users whose login is not in structureUsers, leaving out "admin" and each name in the
	 * empty-task-user parameter split on ";". Positions, their superiors and those superiors'
	 * users are fetched in the same query, and DISTINCT_ROOT_ENTITY merges the repeated user rows
	 * that the join produces.
	 */
	@Override
	public void cacheUnusedUsers(Set<String> structureUsers) {
		DetachedCriteria criteria = createUserNotInUsernamesCriteria(structureUsers);

		criteria.add(Restrictions.ne("userName", "admin"));

		List<String> emptytaskUserNames = Arrays.asList(SystemProperties.getString(DefinedSystemParameter.EMPTY_TASK_USER_NAME).split(";"));
		// "admin" is filtered out here because it was already excluded above.
		emptytaskUserNames.stream().filter(userName -> !userName.equals("admin"))
				.forEach(userName -> criteria.add(Restrictions.ne("userName", userName)));

		criteria.setFetchMode("positions", FetchMode.JOIN);
		criteria.setFetchMode("positions.higherPosition", FetchMode.JOIN);
		criteria.setFetchMode("positions.higherPosition.user", FetchMode.JOIN);
		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		cachedUnusedUsers = userFinder.findByCriteria(criteria);
	}

	// user names are split into chunks of 500 to keep each IN list small
	private DetachedCriteria createUserNotInUsernamesCriteria(Set<String> structureUsers) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(User.class);
		// The NOT IN restrictions are joined by AND, so a user must fall outside every chunk. For
		// example, 1200 names give chunks of 500, 500 and 200, and an empty set adds no
		// restriction.
		List<List<String>> parts = Lists.partition(Lists.newArrayList(structureUsers), 500);
		for (List<String> part : parts) {
			detachedCriteria.add(Restrictions.not(Restrictions.in("userName", part)));
		}

		return detachedCriteria;
	}

}
