/*
 * Imports an organisational structure in "override" mode: each imported row creates or updates a
 * user, its groups, its positions, the positions' organisational units and their roles. Symbols
 * and group names that the import creates or finds are recorded in the instance's sets.
 * removeUnusedElements then deletes every position, unit and group not recorded, and deactivates
 * or deletes the users cached earlier by cacheUnusedUsers. The bean is prototype-scoped, so each
 * lookup gets a fresh instance whose sets start empty. cacheUnusedUsers has to run before
 * removeUnusedElements, and every buildUser call has to finish before the cleanup.
 */
package com.valdador.cuf.plannedtask.administration.helper.internal;

import com.google.common.collect.Lists;
import com.valdador.cuf.administartion.structure.RoleHelper;
import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.plannedtask.administration.helper.ImportStructureMode;
import com.valdador.cuf.plannedtask.administration.helper.UnusedUserManagement;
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
	 * Set only by cacheUnusedUsers; removeUnusedUsers copies it without a null check, so the cache
	 * must be filled before cleanup.
	 */
	private List<User> cachedUnusedUsers;
	private Set<String> userNames = new HashSet<>();
	/**
	 * Position symbols, unit symbols and group names reached during this import; the removeUnused*
	 * methods delete everything outside these sets.
	 */
	private Set<String> positionSymbols = new HashSet<>();
	private Set<String> ouSymbols = new HashSet<>();
	private Set<String> groupNames = new HashSet<>();

    /**
     * Finds the user by name and updates it, or creates it; then drops all of its positions and
     * rebuilds them from the consecutive structure rows starting at index i.
     */
    @Override
    public User buildUser(Map<String, String> row, int i, List<Map<String, String>> structure)
            throws UserNotFoundException, GroupNotFoundException, UserAlreadyExistException, GroupAlreadyExistException {
        List<UserGroup> groups = initGroups(row);
        String userName = row.get("userName");
        User user = userFinder.findByUserName(userName, false);
        if (user != null) {
            setUserData(user, row);
            user = updateUser(user, row, groups);
            // A blank password in the row leaves the existing password unchanged.
            changePassword(user, row.get("password"));
        } else {
            // A new user whose row has a blank password is created with an empty string instead.
            user = new User(userName, getPassword(row.get("password")));
            setUserData(user, row);
            user = createUser(user, groups);
        }
        // Detaching first means positions from an earlier import that are no longer listed in the
        // rows are lost.
        removeUserFromOldPositions(userName);
        List<Position> positions = buildPositions(user, i, structure);
        assignPositionToUser(user, positions);
        // Reloads the user with positions fetched, so the caller sees the newly assigned positions
        // rather than the in-memory instance.
        return userFinder.findByUserName(userName, "positions");
	}

	private String getPassword(String pass) {
        return (String) StringUtils.defaultIfBlank(pass, "");
	}

    /**
     * Saves the data, activates the user if needed, adds the imported groups, then removes the
     * user from any group not listed in the row.
     */
    @Override
	public User updateUser(User user, Map<String, String> data, List<UserGroup> groups)
			throws UserNotFoundException, GroupNotFoundException {
		userNames.add(user.getUserName());
		userService.updateUser(user);
		activateUser(user);
		userService.addUserToGroups(user.getUserName(), toNames(groups));
		removeUserFromOtherGroups(user.getUserName(), groups);
		return user;
	}

	/**
	 * Does nothing for an active user; any failure during activation is rethrown as
	 * CUFServiceException.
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
     * Uses only the state collected by earlier buildUser calls and cacheUnusedUsers; users are
     * handled first, then groups, positions and units.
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
		// If no unit was recorded the filter is skipped, and the query returns every unit, so all
		// of them are deleted.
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
		// These two group names are never deleted, whatever the import contains.
		criteria.add(Restrictions.ne("name", "SharkGroup"));
		criteria.add(Restrictions.ne("name", "Administrators"));
		if (!groupNames.isEmpty()) {
			criteria.add(Restrictions.not(Restrictions.in("name", groupNames)));
		}
		List<UserGroup> groups = groupFinder.findByCriteria(criteria);
		for (UserGroup userGroup : groups) {
			userService.deleteGroup(userGroup.getName());
		}

	}

    /**
     * The handle type is compared case-insensitively against a literal, so null or any value other
     * than DEACTIVATE takes the delete branch.
     */
    private void removeUnusedUsers(String unusedUsersHandleType, String assignmentUsers) {
        List<User> unusedUsers = new ArrayList<>(cachedUnusedUsers);
        UnusedUserManagement unusedUserManagement =
                new UnusedUserManagement(unusedUsers, userService);
        if ("DEACTIVATE".equalsIgnoreCase(unusedUsersHandleType)) {
            unusedUsers.forEach(user -> {
                unusedUserManagement.deactivateUser(user, assignmentUsers);
            });
        } else {
            unusedUsers.forEach(user -> {
                unusedUserManagement.deleteUserIfPossible(user, assignmentUsers);
            });
        }
	}

    /*
     * Metoda usuwa użytkownika z tych grup, do których nie został dodany podczas
     * importu.
     */
    void removeUserFromOtherGroups(String userName, List<UserGroup> groups) {
        // Compares by group name: a user in A, B and C imported with groups A and C is removed
        // from B only.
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
            if (remove) {
                toRemove.add(actual.getName());
            }
        }
        // Called even when the list is empty.
        userService.removeUserFromGroups(userName, toRemove);
	}

    /**
     * The first group is passed to createUser and the rest are added afterwards, so the list must
     * hold at least one group; for [A, B, C] the user is created in A and then added to B and C.
     */
    @Override
	public User createUser(User user, List<UserGroup> groups) throws UserAlreadyExistException, GroupNotFoundException {
		userNames.add(user.getUserName());
		log.debug("USERNAME: " + user.getUserName());
        userService.createUser(user, groups.get(0).getName());
        if (groups.size() > 1) {
            userService.addUserToGroups(user.getUserName(), toNames(groups.subList(1, groups.size())));
		}
		return user;
	}

	/**
	 * Besides mapping to names, this records every name passed in as used, which keeps those
	 * groups out of removeUnusedGroups.
	 */
	protected List<String> toNames(List<UserGroup> subList) {
		List<String> names = new ArrayList<String>();
		for (UserGroup ug : subList) {
			names.add(ug.getName());
		}
		this.groupNames.addAll(names);
		return names;
	}

    @Override
	public void changePassword(User user, String pass) {
        if (StringUtils.isNotBlank(pass)) {
            userService.changeUserPassword(user.getUserName(), pass);
        }
	}

    /**
     * Records the new name so the group survives the cleanup.
     */
    @Override
    public UserGroup createGroup(String groupName) throws GroupAlreadyExistException {
	    this.groupNames.add(groupName);
		UserGroup ug = new UserGroup(groupName);
		userService.createGroup(ug);
		return ug;
	}

    /**
     * Replaces rather than adds: all roles are detached from the position first, so the list
     * becomes its full role set.
     */
    @Override
    @Transactional
    public void addRoles(Position p, List<Role> roles) {
        rs.detachAllRoles(p.getId());
		for (Role role : roles) {
            rs.addRole(p.getId(), role.getId());
		}
	}

	/**
	 * Keys missing from the row yield null and overwrite the existing values.
	 */
	private void setUserData(User user, Map<String, String> data) {
        user.setEmail(data.get("email"));
        user.setFirstName(data.get("firstName"));
        user.setLastName(data.get("lastName"));
        user.setNumber(data.get("number"));
	}

	/*
     * Metoda inicjalizująca grupy użytkownika, jeżeli grupa nie istnieje, zostanie
     * utworzona.
	 */
	private List<UserGroup> initGroups(Map<String, String> row) throws GroupAlreadyExistException {
		// The row must contain "groups", or split throws; "A;B" looks up A and B and creates
		// whichever does not exist.
		String[] groups = row.get("groups").split(";");
		List<UserGroup> userGroups = new ArrayList<UserGroup>();
		for (String groupName : groups) {
			UserGroup ug = userService.getGroup(groupName);
			if (ug == null) {
				ug = createGroup(groupName);
			}
			userGroups.add(ug);
		}
		return userGroups;
	}

	/**
	 * Skips rows without a position symbol, and also skips any position that comes back null.
	 */
	private List<Position> buildPositions(User user, int i, List<Map<String, String>> structure) {
        List<Map<String, String>> userPositions = getPositionsForUser(user, i, structure);
		List<Position> positions = new ArrayList<Position>();
        for (Map<String, String> map : userPositions) {
			// A row with a blank positionSymbol gives the user no position for that row.
			if (hasPosition(map)) {
				Position position = initPosition(map);
				if (position != null) {
					positions.add(position);
				}
			}
		}
		return positions;
	}

	private boolean hasPosition(Map<String, String> map) {
		if (StringUtils.isBlank(map.get("positionSymbol"))) {
			return false;
		}
		return true;
	}

	private Position initPosition(Map<String, String> map) {
        OrganizationalUnit ou = buildOu(map);
        Position position = buildPosition(map, ou);
		setRoles(position, map);
		return position;
	}

    /**
     * The higher position is found or created by symbol, with an empty name if created; a blank
     * symbol clears it to null. The unit may also be null.
     */
    protected Position buildPosition(Map<String, String> map, OrganizationalUnit ou) {
        Position position = initPosition(map.get("positionName"), map.get("positionSymbol"));
        Position higherPosition = initPosition("", map.get("higherPositionSymbol"));
		position.setHigherPosition(higherPosition);
		position.setOrganizationalUnit(ou);
		updatePosition(position);
		return position;
	}

    /**
     * A blank roles cell keeps the position's current roles; a non-blank one replaces them through
     * addRoles.
     */
    private void setRoles(Position position, Map<String, String> map) {
        if (position != null) {
            List<Role> roles = getRoles(map.get("roles"));
            if (!roles.isEmpty()) {
                addRoles(position, roles);
            }
        }
    }

	private List<Role> getRoles(String sRoles) {
        if (StringUtils.isBlank(sRoles)) {
			return new ArrayList<>();
        }
		String[] roleIds = sRoles.split(";");
		List<Role> roles = new ArrayList<>();
		for (String roleId : roleIds) {
			Role r = roleHelper.getRole(roleId);
            // An unknown role id makes Assert throw IllegalArgumentException, which aborts the
            // whole row.
            Assert.notNull(r, "Rola nie mo\u017ce by\u0107 pusta");
			roles.add(r);
		}
		return roles;
	}

    /**
     * Returns null when the unit symbol is blank; otherwise it links the director position and the
     * higher unit, both found or created by symbol.
     */
    protected OrganizationalUnit buildOu(Map<String, String> map) {
		OrganizationalUnit ou = initOrganizationalUnit(map.get("organizationalUnitName"),
                map.get("organizationalUnitSymbol"));
		if (ou != null) {
            Position dp = initPosition("", map.get("directorPositionSymbol"));
            OrganizationalUnit hou = initOrganizationalUnit("", map.get("higherOrganizationalUnitSymbol"));
			ou.setHigherOrganizationalUnit(hou);
			ou.setDirectorPosition(dp);
			structureService.updateOrganizationalUnit(ou);
		}
		return ou;
	}

    /**
     * Recording the symbol here protects the position from removeUnusedPositions.
     */
    @Override
    public void updatePosition(Position p) {
	    this.positionSymbols.add(p.getSymbol());
        structureService.updatePosition(p);
	}

    @Override
    public Position createPosition(String name, String symbol) {
		this.positionSymbols.add(symbol);
		Position p = new Position(name, symbol);
        structureService.createPosition(p);
		return p;
	}

    @Override
    public OrganizationalUnit createOrganizationalUnit(String name, String symbol) {
		this.ouSymbols.add(symbol);
		OrganizationalUnit ou = new OrganizationalUnit(name, symbol);
        structureService.createOrganizationalUnit(ou);
		return ou;
	}

	/**
	 * Find-or-create by symbol, returning null for a blank one; the name is used only when a new
	 * position is created, so references pass "".
	 */
	private Position initPosition(String name, String symbol) {
        if (StringUtils.isBlank(symbol)) {
            return null;
        }
		Position position = positionFinder.findBySymbol(symbol);
		if (position == null) {
			position = createPosition(name, symbol);
		} else {
			positionSymbols.add(symbol);
		}
		return position;
	}

	private OrganizationalUnit initOrganizationalUnit(String name, String symbol) {
        if (StringUtils.isBlank(symbol)) {
			return null;
        }
		OrganizationalUnit ou = ouFinder.findBySymbol(symbol);
		if (ou == null) {
			ou = createOrganizationalUnit(name, symbol);
		} else {
			ouSymbols.add(symbol);
		}
		return ou;
    }

    /**
     * Adds each position in list order; the user's earlier positions were already detached in
     * buildUser.
     */
    @Transactional
    @Override
	public void assignPositionToUser(User user, List<Position> positions) {
        for (Position position : positions) {
            structureService.addPositionToUser(user.getUserName(), position.getId());
		}
	}

    /**
     * Collects the rows from index i while they belong to this user: with rows for users a, a, b
     * and i = 0, user a gets rows 0 and 1.
     */
    private List<Map<String, String>> getPositionsForUser(User user, int i,
            List<Map<String, String>> structure) {
        List<Map<String, String>> userPositions = new ArrayList<>();
        // i is a local copy, so the caller's index does not move; every row checked must have a
        // userName, or equals is called on null.
        while (structure.size() > i && structure.get(i).get("userName").equals(user.getUserName())) {
            userPositions.add(structure.get(i++));
		}
		return userPositions;
	}

    private void removeUserFromOldPositions(String username) {
        structureService.detachAllPositions(username);
	}

    /**
     * Caches every user not named in the structure, except admin, with positions and their
     * superiors' users fetched in one join; DISTINCT_ROOT_ENTITY removes the duplicate users that
     * the join produces.
     */
    @Override
    public void cacheUnusedUsers(Set<String> structureUsers) {
        DetachedCriteria criteria = createUserNotInUsernamesCriteria(structureUsers);
        criteria.add(Restrictions.ne("userName", "admin"));
        criteria.setFetchMode("positions", FetchMode.JOIN);
        criteria.setFetchMode("positions.higherPosition", FetchMode.JOIN);
        criteria.setFetchMode("positions.higherPosition.user", FetchMode.JOIN);
        criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        this.cachedUnusedUsers = userFinder.findByCriteria(criteria);
    }

    private DetachedCriteria createUserNotInUsernamesCriteria(Set<String> structureUsers) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(User.class);
        // Names are split into NOT IN clauses of at most 500 each, ANDed together: 1200 names give
        // clauses of 500, 500 and 200. An empty set adds no clause, so every user matches.
        List<List<String>> parts = Lists.partition(Lists.newArrayList(structureUsers), 500);
        for (List<String> part : parts) {
            detachedCriteria.add(Restrictions.not(Restrictions.in("userName", part)));
        }
        return detachedCriteria;
    }
}
