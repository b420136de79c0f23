/*
 * Synchronizes the stored organisational structure with an imported one. It creates or updates
 * each group, user, org unit and position by its name or symbol, and records every imported key in
 * per-instance sets. The association methods set position and org unit hierarchy links once their
 * targets exist. cacheUnusedUsers must run before clean: it stores the users absent from the
 * structure. clean then deletes groups (except two fixed names), positions and org units whose
 * keys were not recorded, and deactivates or deletes the cached users. The bean is
 * prototype-scoped, so each instance holds the key sets of one import.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper.internal;

import com.google.common.collect.Lists;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.cuf.administartion.structure.RoleHelper;
import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.plannedtask.administration.helper.UnusedUserManagement;
import com.valdador.cuf.plannedtask.administration.structure.helper.ImportStructureMode;
import com.valdador.cuf.util.ContextLogger;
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
import com.valdador.pwfl.database.DatabaseType;
import com.valdador.pwfl.database.NativeSqlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Component("importOrgStructureOverrideMode")
@Scope("prototype")
public class OverrideMode implements ImportStructureMode {

	private static final Logger log = ContextLogger.getLogger(OverrideMode.class);

	@Autowired
	private StructureService structService;
	/**
	 * Filled by cacheUnusedUsers and read by removeUnusedUsers; it stays null until
	 * cacheUnusedUsers has run.
	 */
	private List<User> cachedUnusedUsers;

	@Autowired
	private StructureService ss;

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

	@Override
	public void importGroup(String name, String desc) {
		// Upsert keyed by name; in both branches the name is recorded, so removeUnusedGroups keeps
		// this group.
		if (groupExist(name)) {
			updateGroup(name, desc);
			log.debug("Zaktualizowano grupę: " + name);
		} else {
			createGroup(name, desc);
			log.debug("Utworzono grupę: " + name);
		}
		groupNames.add(name);
	}

	@Override
	public void importUser(String userName, String firstName, String lastName, String password, String email,
			String number, String groups, String positions, Boolean activate) {
		// Only an existing user goes through activateUser, so the activate flag has no effect on a
		// newly created user.
		if (userExist(userName)) {
			updateUser(userName, firstName, lastName, password, email, number, groups, positions);
			activateUser(userName, activate);
			log.debug("Zaimportowano użytkownika: " + userName);
		} else {
			createUser(userName, firstName, lastName, password, email, number, groups, positions);
			log.debug("Utworzono użytkownika: " + userName);
		}
		userNames.add(userName);
	}

	@Override
	public void importOrgUnit(String name, String symbol, String higherOrgUnit, String directorPosition) {
		// Updating an existing unit changes only its name; its higher unit and director are set
		// through importOrgUnitAssotiations.
		if (ouExist(symbol)) {
			updateOrgUnit(name, symbol, higherOrgUnit, directorPosition);
		} else {
			createOrgUnit(name, symbol, higherOrgUnit, directorPosition);
		}
		ouSymbols.add(symbol);
	}

	@Override
	public void importPosition(String name, String symbol, String higherPosition, String orgUnit, String roles) {
		if (positionExist(symbol)) {
			updatePosition(name, symbol, higherPosition, orgUnit, roles);
		} else {
			createPosition(name, symbol, higherPosition, orgUnit, roles);
		}
		positionSymbols.add(symbol);
	}

	@Override
	public void importPositionsAssotiations(String symbol, String higherPosition) {
		// Needs both symbols to resolve to stored positions, so it runs after the positions have
		// been imported.
		Position p = structService.getPosition(symbol);
		Position hp = structService.getPosition(higherPosition);
		p.setHigherPosition(hp);
		structService.updatePosition(p);
	}

	@Override
	public void importOrgUnitAssotiations(String symbol, String higherOrgUnit, String directorPosition) {
		// Needs the unit, its higher unit and the director position to be stored already; all
		// three are looked up by symbol.
		OrganizationalUnit ou = structService.getOrganizationalUnit(symbol);
		OrganizationalUnit hou = structService.getOrganizationalUnit(higherOrgUnit);
		Position p = structService.getPosition(directorPosition);
		ou.setDirectorPosition(p);
		ou.setHigherOrganizationalUnit(hou);
		structService.updateOrganizationalUnit(ou);
	}

	protected void updatePosition(String name, String symbol, String higherPosition, String orgUnit, String roles) {
		Position p = structService.getPosition(symbol);
		Position hp = structService.getPosition(higherPosition);
		p.setName(name);
		p.setHigherPosition(hp);
		OrganizationalUnit ou = structService.getOrganizationalUnit(orgUnit);
		p.setOrganizationalUnit(ou);
		structService.updatePosition(p);
		// addRoles makes the position's roles exactly roleList, then removePositionFromOtherRoles
		// detaches any role whose id is not in roleList.
		List<Role> roleList = getRoles(roles);
		addRoles(p, roleList);
		removePositionFromOtherRoles(p.getSymbol(), roleList);
	}

	protected void updateUser(String userName, String firstName, String lastName, String password, String email,
			String number, String groups, String positions) {
		User user = userService.getUser(userName);
		user.setEmail(email);
		user.setFirstName(firstName);
		user.setLastName(lastName);
		user.setNumber(number);
		userService.updateUser(user);
		// A blank password leaves the stored password unchanged.
		if (StringUtils.isNotBlank(password)) {
			userService.changeUserPassword(userName, password);
		}
		// Groups and positions are reconciled: the user joins each listed group and is then
		// dropped from any other group. Positions follow the same pattern, matched by symbol, and
		// any failure is rethrown as CUFServiceException.
		List<UserGroup> groupList = getGroups(groups);
		try {
			userService.addUserToGroups(userName, toNames(groupList));
			removeUserFromOtherGroups(userName, groupList);
			List<Position> pos = getPositions(positions);
			assignPositionToUser(user, pos);
			removeUserFromOtherPositions(userName, pos);
		} catch (Exception e) {
			throw new CUFServiceException(e);
		}
	}
	
	private void activateUser(String userName, Boolean activate) {
		try {
			// Only activates; a false flag never deactivates a user who is already active.
			if(activate && !userService.isActive(userName)) {
				userService.activateUser(userName);
				log.debug("Aktywacja uzytkownika: " + userName);
			}
		} catch (Exception e) {
			throw new CUFServiceException(e);
		}
	}

	protected void updateGroup(String name, String desc) {
		// A fresh UserGroup carrying only name and description is passed to updateGroup; a missing
		// group surfaces as CUFServiceException.
		UserGroup ug = new UserGroup(name);
		ug.setDescription(desc);
		try {
			userService.updateGroup(ug);
		} catch (GroupNotFoundException e) {
			throw new CUFServiceException(e);
		}
	}

	protected void updateOrgUnit(String name, String symbol, String higherOrgUnit, String directorPosition) {
		OrganizationalUnit ou = structService.getOrganizationalUnit(symbol);
		ou.setName(name);
		structService.updateOrganizationalUnit(ou);
	}

	protected OrganizationalUnit createOrgUnit(String name, String symbol, String higherOrgUnit,
			String directorPosition) {
		// Created with name and symbol only; hierarchy and director come later from
		// importOrgUnitAssotiations.
		OrganizationalUnit ou = new OrganizationalUnit(name, symbol);
		structService.createOrganizationalUnit(ou);
		return ou;
	}

	protected Position createPosition(String name, String symbol, String higherPosition, String orgUnit,
			String roles) {
		Position p = new Position(name, symbol);
		// The higher position and org unit are looked up at creation time, so they resolve only if
		// they are already stored.
		Position hp = structService.getPosition(higherPosition);
		p.setHigherPosition(hp);
		OrganizationalUnit ou = structService.getOrganizationalUnit(orgUnit);
		p.setOrganizationalUnit(ou);
		structService.createPosition(p);
		List<Role> roleList = getRoles(roles);
		addRoles(p, roleList);
		return p;

	}

	protected void createUser(String userName, String firstName, String lastName, String password, String email,
			String number, String groups, String positions) {
		// getPassword turns a blank or null password into an empty string.
		User user = new User(userName, getPassword(password));
		user.setEmail(email);
		user.setFirstName(firstName);
		user.setLastName(lastName);
		user.setNumber(number);
		List<UserGroup> groupList = getGroups(groups);
		try {
			// The first listed group is passed to createUser and the rest are added afterwards,
			// e.g. "A;B;C" creates the user in A, then adds B and C. An empty groups value makes
			// get(0) throw, rethrown as CUFServiceException, so at least one group is required.
			userService.createUser(user, groupList.get(0).getName());
			userService.addUserToGroups(userName, toNames(groupList.subList(1, groupList.size())));
			assignPositionToUser(user, getPositions(positions));
			log.debug("Utworzono użytkownika: " + user.getUserName());
		} catch (Exception e) {
			throw new CUFServiceException(e);
		}
	}

	protected void createGroup(String name, String desc) {
		UserGroup ug = new UserGroup(name);
		ug.setDescription(desc);
		createGroup(ug);
	}

	private boolean groupExist(String name) {
		if (userService.getGroup(name) != null) {
			return true;
		}
		return false;
	}

	private boolean userExist(String userName) {
		if (userService.getUser(userName) != null) {
			return true;
		}
		return false;
	}

	private boolean positionExist(String symbol) {
		if (this.structService.getPosition(symbol) != null) {
			return true;
		}
		return false;
	}

	private boolean ouExist(String symbol) {
		if (this.structService.getOrganizationalUnit(symbol) != null) {
			return true;
		}
		return false;
	}

	private String getPassword(String pass) {
		if (StringUtils.isBlank(pass)) {
			return "";
		}
		return pass;
	}

	private void removeUnuserdOus() {
		// Deletes every org unit whose symbol was not recorded by importOrgUnit on this instance.
		DetachedCriteria dc = createNotInCriteria(ouSymbols, "symbol", OrganizationalUnit.class);
		List<OrganizationalUnit> ous = ouFinder.findByCriteria(dc);
		for (OrganizationalUnit ou : ous) {
			ss.deleteOrganizationalUnit(ou.getSymbol());
			log.debug("Usunięto jednostkę organizacyjną: " + ou.getSymbol());
		}
		log.info("Usunięte jednostki organizacyjne: " + ous.size());
	}

	private void removeUnusedPositions() {
		DetachedCriteria dc = createNotInCriteria(positionSymbols, "symbol", Position.class);
		List<Position> pos = positionFinder.findByCriteria(dc);
		for (Position position : pos) {
			ss.deletePosition(position.getSymbol());
		}
		log.info("Usunięto stanowiska: " + pos.size());
	}

	private void removeUnusedGroups() {
		DetachedCriteria criteria = createNotInCriteria(groupNames, "name", UserGroup.class);
		// SharkGroup and Administrators are never deleted here, even when they were not imported.
		criteria.add(Restrictions.ne("name", "SharkGroup"));
		criteria.add(Restrictions.ne("name", "Administrators"));
		List<UserGroup> groups = groupFinder.findByCriteria(criteria);
		for (UserGroup userGroup : groups) {
			try {
				this.userService.deleteGroup(userGroup.getName());
				log.debug("Usunięto grupę: " + userGroup.getName());
			} catch (GroupNotFoundException e) {
				throw new CUFServiceException(e);
			}
		}
		log.info("Usunięto grupy: " + groups.size());
	}

	private void removeUnusedUsers(String unusedUsersHandleType, String assignmentUsers) {
		// Works on a copy of the list cached by cacheUnusedUsers, which must have been called
		// first.
		List<User> unusedUsers = new ArrayList<>(cachedUnusedUsers);

		UnusedUserManagement unusedUserManagement = new UnusedUserManagement(unusedUsers, userService);
		// Any value other than DEACTIVATE, in any letter case, leads to deletion wherever
		// UnusedUserManagement allows it.
		if("DEACTIVATE".equalsIgnoreCase(unusedUsersHandleType)) {
			unusedUsers.forEach(user -> unusedUserManagement.deactivateUser(user, assignmentUsers));
		} else {
			unusedUsers.forEach(user -> unusedUserManagement.deleteUserIfPossible(user, assignmentUsers));
		}

		// The logged count is the number of candidates, whatever each call actually did to them.
		log.info("Usunięto użytkowników: " + unusedUsers.size());
	}

	

	protected void removeUserFromOtherPositions(String userName, List<Position> pos) {
		// Loads the user with positions fetched and detaches every held position whose symbol is
		// not in pos. All ids are gathered before any detach runs.
		User user = userFinder.findByUserName(userName, "positions");
		List<Long> toRemove = new ArrayList<>();
		for (Position actual : user.getPositions()) {
			boolean remove = true;
			for (Position position : pos) {
				if (actual.getSymbol().equals(position.getSymbol())) {
					remove = false;
					break;
				}
			}
			if (remove) {
				toRemove.add(actual.getId());
			}
		}
		for (Long id : toRemove) {
			this.structService.detachPositionFromUser(id);
		}
	}

	protected void removePositionFromOtherRoles(String symbol, List<Role> roleList) {
		// Same reconciliation as for users, but roles are matched by id and detached by position
		// id and role id.
		Position p = structService.getPosition(symbol, "roles");
		List<Long> toRemove = new ArrayList<>();
		for (Role actual : p.getRoles()) {
			boolean remove = true;
			for (Role role : roleList) {
				if(actual.getId().equals(role.getId())) {
					remove = false;
					break;
				}
			}
			if (remove) {
				toRemove.add(actual.getId());
			}
		}
		for (Long id : toRemove) {
			this.rs.detachRole(p.getId(), id);
		}
	}

	protected void removeUserFromOtherGroups(String userName, List<UserGroup> groups) {
		User user = userFinder.findByUserName(userName, "groups");
		List<String> toRemove = new ArrayList<>();
		for (UserGroup actual : user.getGroups()) {
			boolean remove = true;
			for (UserGroup ug : groups) {
				if (actual.getName().equals(ug.getName())) {
					remove = false;
					break;
				}
			}
			if (remove) {
				toRemove.add(actual.getName());
			}
		}
		// Called even when toRemove is empty.
		userService.removeUserFromGroups(userName, toRemove);
	}

	protected List<String> toNames(List<UserGroup> subList) {
		List<String> names = new ArrayList<>();
		for (UserGroup ug : subList) {
			names.add(ug.getName());
		}
		return names;
	}

	@Transactional
	public void assignPositionToUser(User user, List<Position> positions) {
		// Adds each position by id; positions the user already holds are not filtered out here.
		for (Position position : positions) {
			ss.addPositionToUser(user.getUserName(), position.getId());
		}
	}

	public void changePassword(String userName, String pass) {
		// Blank passwords are ignored and leave the stored one as is.
		if (StringUtils.isNotBlank(pass)) {
			this.userService.changeUserPassword(userName, pass);
		}
	}

	@Transactional
	public void addRoles(Position p, List<Role> roles) {
		// Detaching every role first makes the result exactly the given list; an empty list leaves
		// the position with no roles.
		rs.detachAllRoles(p.getId());
		for (Role role : roles) {
			rs.addRole(p.getId(), role.getId());
		}
	}

	private List<UserGroup> getGroups(String sGroups) {
		List<UserGroup> userGroups = new ArrayList<>();
		if (StringUtils.isBlank(sGroups))
			return userGroups;
		// Input is semicolon-separated names, e.g. "G1;G2", each looked up through getGroup; blank
		// input gives an empty list.
		String[] groups = sGroups.split(";");
		for (String groupName : groups) {
			UserGroup ug = this.userService.getGroup(groupName);
			userGroups.add(ug);
		}
		return userGroups;
	}

	private List<Position> getPositions(String symbols) {
		List<Position> positionList = new ArrayList<>();
		if (StringUtils.isBlank(symbols))
			return positionList;
		// Semicolon-separated symbols, each resolved through getPosition; blank input gives an
		// empty list.
		String[] positions = symbols.split(";");
		for (String symbol : positions) {
			Position p = this.structService.getPosition(symbol);
			positionList.add(p);
		}
		return positionList;
	}

	private List<Role> getRoles(String sRoles) {
		List<Role> roles = new ArrayList<>();
		if (StringUtils.isBlank(sRoles))
			return roles;
		String[] roleIds = sRoles.split(";");
		for (String roleId : roleIds) {
			// An id that RoleHelper cannot resolve fails the Assert with IllegalArgumentException,
			// which stops the whole position import.
			Role r = roleHelper.getRole(roleId);
			Assert.notNull(r, "Rola nie może być pusta");
			roles.add(r);
		}
		return roles;
	}

	private DetachedCriteria createNotInCriteria(Set<String> elements, String criteria, Class<?> clazz) {
		DetachedCriteria dc = DetachedCriteria.forClass(clazz);
		// one NOT IN restriction per chunk of 500 values
		List<List<String>> parts = Lists.partition(Lists.newArrayList(elements),500);
		// The chunks are ANDed, so a row matches only if its value is in none of them, e.g. 1200
		// values give chunks of 500, 500 and 200. An empty set adds no restriction, so every row
		// of the class matches.
		for (List<String> part : parts) {
			dc.add(Restrictions.not(Restrictions.in(criteria, part)));
		}
		return dc;
	}

	/**
	 * Keys recorded by the import methods; positionSymbols, ouSymbols and groupNames decide what
	 * the removal methods delete.
	 */
	private Set<String> userNames = new HashSet<>();
	private Set<String> positionSymbols = new HashSet<String>();
	private Set<String> ouSymbols = new HashSet<String>();
	private Set<String> groupNames = new HashSet<String>();

	public void createGroup(UserGroup ug) {
		try {
			// A group name that already exists is rethrown as CUFServiceException.
			userService.createGroup(ug);
		} catch (GroupAlreadyExistException e) {
			throw new CUFServiceException(e);
		}
	}

	@Override
	public void clean(String unusedUsersHandleType, String assignmentUsers) {
		// Groups, positions and users are handled before org units; removeUnusedUsers needs
		// cacheUnusedUsers to have run on this instance.
		removeUnusedGroups();
		removeUnusedPositions();
		removeUnusedUsers(unusedUsersHandleType, assignmentUsers);
		removeUnuserdOus();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void cacheUnusedUsers(Set<String> structureUsers) {
		// on MSSQL with too many IN parameters the structure users are filtered out in memory instead
		boolean isNotInClauseAcceptable = !NativeSqlUtils.getDatabaseType().equals(DatabaseType.MSSQL) ||
				structureUsers.size() < NativeDatabase.getImplementation().getMaxNumberOfInClauseParameters();
		// On any database other than MSSQL, or on MSSQL below its IN-parameter limit, the query
		// excludes structure users. Otherwise all users are loaded and filtered later.
		DetachedCriteria criteria = isNotInClauseAcceptable
				? createNotInCriteria(structureUsers, "userName", User.class)
				: DetachedCriteria.forClass(User.class);

		// admin and every name in the semicolon-separated EMPTY_TASK_USER_NAME parameter are never
		// treated as unused; the loop skips admin because it is already excluded.
		criteria.add(Restrictions.ne("userName", "admin"));
		List<String> emptyTaskUserNames = Arrays.asList(SystemProperties.getString(DefinedSystemParameter.EMPTY_TASK_USER_NAME).split(";"));
		for(String userName : emptyTaskUserNames) {
			if(!userName.equals("admin")) {
				criteria.add(Restrictions.ne("userName", userName));
			}
		}

		// Join-fetching positions, their higher positions and those positions' users loads them
		// with each user. The joins repeat a user once per position row, and DISTINCT_ROOT_ENTITY
		// collapses the repeats, e.g. a user with three positions comes back once.
		criteria.setFetchMode("positions", FetchMode.JOIN);
		criteria.setFetchMode("positions.higherPosition", FetchMode.JOIN);
		criteria.setFetchMode("positions.higherPosition.user", FetchMode.JOIN);
		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<User> users = userFinder.findByCriteria(criteria);

		if(isNotInClauseAcceptable) {
			cachedUnusedUsers = users;
		} else {
			// Fallback path: users named in structureUsers are dropped in memory instead of in the
			// query.
			cachedUnusedUsers = users.stream()
					.filter(user -> !structureUsers.contains(user.getUserName()))
					.collect(Collectors.toList());
		}
	}

}
