/*
 * Imports an organizational structure row by row, creating each group, user, org unit and position
 * that is missing and updating the one that exists, and records every imported key in sets held by
 * the instance. Links that need other rows to exist are set through the two association methods,
 * which look up both ends by symbol. cacheUnusedUsers must run before clean, because
 * removeUnusedUsers copies cachedUnusedUsers and a null list makes the ArrayList constructor
 * throw. clean then deletes groups, positions and org units whose keys were not recorded, and
 * deactivates or deletes the cached users. Prototype scope gives each bean its own sets and cache.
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
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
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

/**
 * Tryb zastępowania, przy którym cała struktura organizacyjna jest zastępowana
 * zawartością z plików.
 *
 */
@Component("importOrgStructureOverrideMode")
@Scope(value = org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class OverrideMode implements ImportStructureMode {

    private static final Logger log = ContextLogger.getLogger(OverrideMode.class);

    @Autowired
    private StructureService structService;

    /**
     * Users found by cacheUnusedUsers: those not named in the set passed in, leaving out admin and
     * the configured empty-task users. removeUnusedUsers reads this list.
     */
    private List<User> cachedUnusedUsers;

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

    /*
     * ----- Import -----
     */

    @Override
    public void importGroup(String name, String desc) {
        // An existing group keeps its description when the new one is blank, but its name is still
        // recorded below so clean keeps the group.
        if (groupExist(name)) {
            if (StringUtils.isNotBlank(desc)) {
                updateGroup(name, desc);
                log.info("Zaktualizowano grupę: " + name);
            }
        } else {
            createGroup(name, desc);
            log.info("Utworzono grupę: " + name);
        }
        groupNames.add(name);
    }

    @Override
    public void importUser(String userName, String firstName, String lastName, String password, String email,
            String number, String groups, String positions, Boolean activate) {
        // Only existing users go through activateUser; a new user goes to createUser, which does
        // not get the activate flag.
        if (userExist(userName)) {
            updateUser(userName, firstName, lastName, password, email, number, groups, positions);
            activateUser(userName, activate);
            log.info("Zaimportowano użytkownika: " + userName);
        } else {
            createUser(userName, firstName, lastName, password, email, number, groups, positions);
            log.info("Utworzono użytkownika: " + userName);
        }
        userNames.add(userName);
    }

    @Override
    public void importOrgUnit(String name, String symbol, String higherOrgUnit, String directorPosition) {
        // Org units are matched by symbol. An existing unit is updated only when the name is
        // non-empty, and isNotEmpty lets a name of only spaces through, unlike the isNotBlank
        // checks used for groups and positions.
        if (ouExist(symbol)) {
            if (StringUtils.isNotEmpty(name)) {
                updateOrgUnit(name, symbol, higherOrgUnit, directorPosition);
            }
        } else {
            createOrgUnit(name, symbol, higherOrgUnit, directorPosition);
        }
        ouSymbols.add(symbol);
    }

    @Override
    public void importPosition(String name, String symbol, String higherPosition, String orgUnit, String roles) {
        // Positions are matched by symbol; a blank name leaves the existing position untouched,
        // its roles included.
        if (positionExist(symbol)) {
            if (StringUtils.isNotBlank(name)) {
                updatePosition(name, symbol, higherPosition, orgUnit, roles);
            }
        } else {
            createPosition(name, symbol, higherPosition, orgUnit, roles);
        }
        positionSymbols.add(symbol);
    }

    @Override
    public void importPositionsAssotiations(String symbol, String higherPosition) {
        // Sets the higher position once both exist, which createPosition cannot do when the higher
        // position's row is created after the lower one.
        Position p = structService.getPosition(symbol);
        Position hp = structService.getPosition(higherPosition);
        p.setHigherPosition(hp);
        structService.updatePosition(p);
    }

    @Override
    public void importOrgUnitAssotiations(String symbol, String higherOrgUnit, String directorPosition) {
        // Sets the higher unit and the director position, which createOrgUnit and updateOrgUnit
        // leave unset.
        OrganizationalUnit ou = structService.getOrganizationalUnit(symbol);
        OrganizationalUnit hou = structService.getOrganizationalUnit(higherOrgUnit);
        Position p = structService.getPosition(directorPosition);
        ou.setDirectorPosition(p);
        ou.setHigherOrganizationalUnit(hou);
        structService.updateOrganizationalUnit(ou);
    }

    /*
     * ----- Update -----
     */

    protected void updatePosition(String name, String symbol, String higherPosition, String orgUnit, String roles) {
        // Name, higher position and org unit are overwritten from the row; the related entities
        // are looked up by symbol.
        Position p = structService.getPosition(symbol);
        Position hp = structService.getPosition(higherPosition);
        p.setName(name);
        p.setHigherPosition(hp);
        OrganizationalUnit ou = structService.getOrganizationalUnit(orgUnit);
        p.setOrganizationalUnit(ou);
        structService.updatePosition(p);

        // addRoles replaces the position's roles with the listed ones, and
        // removePositionFromOtherRoles then detaches any role the reloaded position still has that
        // is not in the list.
        List<Role> roleList = this.getRoles(roles);
        addRoles(p, roleList);
        removePositionFromOtherRoles(p.getSymbol(), roleList);
    }

    protected void updateUser(String userName, String firstName, String lastName, String password, String email,
            String number, String groups, String positions) {
        // Email, names and number are overwritten even when the row leaves them empty; only the
        // password is kept when blank.
        User user = userService.getUser(userName);
        user.setEmail(email);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setNumber(number);
        userService.updateUser(user);
        if (StringUtils.isNotBlank(password)) {
            try {
                userService.changeUserPassword(userName, password);
            } catch (UserNotFoundException e) {
                throw new CUFServiceException(e);
            }
        }

        // Ustawienie grup userowi i usunięcie go z innych grup
        List<UserGroup> groupList = this.getGroups(groups);
        // Any exception from the group and position updates is wrapped in CUFServiceException.
        try {
            userService.addUserToGroups(userName, toNames(groupList));
            removeUserFromOtherGroups(userName, groupList);

            // Positions follow the same steps as groups: the listed ones are assigned and every
            // other position of the user is detached.
            List<Position> pos = getPositions(positions);
            assignPositionToUser(user, pos);
            removeUserFromOtherPositions(userName, pos);
        } catch (Exception e) {
            throw new CUFServiceException(e);
        }
    }

    private void activateUser(String userName, Boolean activate) {
        try {
            // Only switches an inactive user on when the flag is true; false leaves the current
            // state alone, so this never deactivates anyone.
            if (activate) {
                if (!userService.isActive(userName)) {
                    userService.activateUser(userName);
                    log.info("Aktywacja uzytkownika: " + userName);
                }
            }
        } catch (Exception e) {
            throw new CUFServiceException(e);
        }

    }

    protected void updateGroup(String name, String desc) {
        // A fresh UserGroup holding just the name and description is passed to updateGroup; a
        // group missing by then surfaces as CUFServiceException.
        UserGroup ug = new UserGroup(name);
        ug.setDescription(desc);
        try {
            userService.updateGroup(ug);
        } catch (GroupNotFoundException e) {
            throw new CUFServiceException(e);
        }
    }

    protected void updateOrgUnit(String name, String symbol, String higherOrgUnit, String directorPosition) {
        // Only the name changes here; higherOrgUnit and directorPosition are set by
        // importOrgUnitAssotiations.
        OrganizationalUnit ou = structService.getOrganizationalUnit(symbol);
        ou.setName(name);

        structService.updateOrganizationalUnit(ou);
    }

    /*
     * ----- Create -----
     */

    protected OrganizationalUnit createOrgUnit(String name, String symbol, String higherOrgUnit,
            String directorPosition) {
        // The unit is created with only its name and symbol.
        OrganizationalUnit ou = new OrganizationalUnit(name, symbol);
        structService.createOrganizationalUnit(ou);
        return ou;
    }

    protected Position createPosition(String name, String symbol, String higherPosition, String orgUnit, String roles) {
        Position p = new Position(name, symbol);
        // The higher position and org unit are looked up by symbol before creation, so they must
        // already exist for the link to be set here.
        Position hp = structService.getPosition(higherPosition);
        p.setHigherPosition(hp);
        OrganizationalUnit ou = structService.getOrganizationalUnit(orgUnit);
        p.setOrganizationalUnit(ou);
        structService.createPosition(p);

        // Dodaj role
        List<Role> roleList = this.getRoles(roles);
        addRoles(p, roleList);
        return p;
    }
    protected void createUser(String userName, String firstName, String lastName, String password, String email,
            String number, String groups, String positions) {
        // A blank password becomes the empty string through getPassword.
        User user = new User(userName, getPassword(password));
        user.setEmail(email);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setNumber(number);
        // Ustawienie grup userowi
        List<UserGroup> groupList = this.getGroups(groups);
        try {
            // The first listed group goes to createUser and the rest are added after it, so
            // "A;B;C" creates the user in A and then adds B and C. An empty group list makes
            // get(0) throw, which surfaces as CUFServiceException, so a new user needs at least
            // one group.
            userService.createUser(user, groupList.get(0).getName());
            userService.addUserToGroups(userName, toNames(groupList.subList(1, groupList.size())));
            assignPositionToUser(user, getPositions(positions));
            log.info("Utworzono użytkownika: " + user.getUserName());
        } catch (Exception e) {
            throw new CUFServiceException(e);
        }
    }

    protected void createGroup(String name, String desc) {
        UserGroup ug = new UserGroup(name);
        ug.setDescription(desc);
        this.createGroup(ug);
    }

    /*
     * ----- Helper -----
     */

    private boolean groupExist(String name) {
        // The existence checks treat a null lookup result as missing.
        return userService.getGroup(name) != null ? true : false;
    }

    private boolean userExist(String userName) {
        return userService.getUser(userName) != null ? true : false;
    }

    private boolean positionExist(String symbol) {
        return structService.getPosition(symbol) != null ? true : false;
    }

    private boolean ouExist(String symbol) {
        return structService.getOrganizationalUnit(symbol) != null ? true : false;
    }

    private String getPassword(String pass) {
        if (StringUtils.isBlank(pass)) {
            return "";
        } else {
            return pass;
        }
    }
    
    /**
     * Deletes every org unit whose symbol importOrgUnit did not record, counting the deletions for
     * the log.
     */
    private void removeUnuserdOus() {
        DetachedCriteria dc = DetachedCriteria.forClass(OrganizationalUnit.class);
        List<OrganizationalUnit> ous = this.ouFinder.findByCriteria(dc);
        int removedCount = 0;
        for (OrganizationalUnit ou : ous) {
            if (!ouSymbols.contains(ou.getSymbol())) {
                structService.deleteOrganizationalUnit(ou.getSymbol());
                removedCount = removedCount + 1;
                log.info("Usunięto jednostkę organizacyjną: " + ou.getSymbol());
            }
        }
        log.info("Usunięte jednostki organizacyjne: " + removedCount);

    }

    private void removeUnusedPositions() {
        DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
        List<Position> pos = this.positionFinder.findByCriteria(dc);
        int removedCount = 0;
        for (Position position : pos) {
            if (!positionSymbols.contains(position.getSymbol())) {
                structService.deletePosition(position.getSymbol());
                removedCount = removedCount + 1;
            }
        }
        log.info("Usunięto stanowiska: " + removedCount);
    }

    private void removeUnusedGroups() {
        // SharkGroup and Administrators are left out by the query itself, so they are never
        // deleted even when the import does not name them.
        DetachedCriteria criteria = DetachedCriteria.forClass(UserGroup.class);
        criteria.add(Restrictions.ne("name", "SharkGroup"));
        criteria.add(Restrictions.ne("name", "Administrators"));
        List<UserGroup> groups = this.groupFinder.findByCriteria(criteria);
        int removedCount = 0;
        for (UserGroup userGroup : groups) {
            if (!groupNames.contains(userGroup.getName())) {
                try {
                    userService.deleteGroup(userGroup.getName());
                    removedCount = removedCount + 1;
                    log.info("Usunięto grupę: " + userGroup.getName());
                } catch (GroupNotFoundException e) {
                    throw new CUFServiceException(e);
                }
            }
        }
        log.info("Usunięto grupy: " + removedCount);
    }

    private void removeUnusedUsers(String unusedUsersHandleType, String assignmentUsers) {
        // Works on a copy of the cached list. DEACTIVATE, in any letter case, deactivates each
        // user, and any other value, null included, tries to delete each one. The logged count is
        // the number of cached users, not of those actually changed.
        List<User> unusedUsers = new ArrayList<>(cachedUnusedUsers);
        
        UnusedUserManagement unusedUserManagement = new UnusedUserManagement(unusedUsers, userService);
        if ("DEACTIVATE".equalsIgnoreCase(unusedUsersHandleType)) {
            unusedUsers.forEach(user -> unusedUserManagement.deactivateUser(user, assignmentUsers));
        } else {
            unusedUsers.forEach(user -> unusedUserManagement.deleteUserIfPossible(user, assignmentUsers));
        }
        log.info("Usunięto użytkowników: " + unusedUsers.size());
    }

    protected void removeUserFromOtherPositions(String userName, List<Position> pos) {
        // Positions are compared by symbol: with current A and B and a list of B and C, only A is
        // detached. Ids are collected first and detached after the loop over the user's positions
        // ends.
        User user = this.userFinder.findByUserName(userName, "positions");
        List<Long> toRemove = new ArrayList<Long>();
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
            structService.detachPositionFromUser(id);
        }
    }

    protected void removePositionFromOtherRoles(String symbol, List<Role> roleList) {
        // Same pattern as removeUserFromOtherPositions, comparing roles by id and detaching each
        // unmatched role from this position.
        Position p = structService.getPosition(symbol, "roles");
        List<Long> toRemove = new ArrayList<>();
        for (Role actual : p.getRoles()) {
            boolean remove = true;
            for (Role role : roleList) {
                if (actual.getId().equals(role.getId())) {
                    remove = false;
                    break;
                }
            }
            if (remove) {
                toRemove.add(actual.getId());
            }
        }
        for (Long id: toRemove) {
            rs.detachRole(p.getId(), id);
        }

    }

    protected void removeUserFromOtherGroups(String userName, List<UserGroup> groups) {
        // Groups are compared by name; the collected names go to removeUserFromGroups even when
        // the list is empty.
        User user = this.userFinder.findByUserName(userName, "groups");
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
        for (Position position : positions) {
            structService.addPositionToUser(user.getUserName(), position.getId());
        }
    }

    /**
     * Blank passwords are ignored, as in updateUser.
     */
    public void changePassword(String userName, String pass) {
        if (StringUtils.isNotBlank(pass)) {
            try {
                userService.changeUserPassword(userName, pass);
            } catch (UserNotFoundException e) {
                throw new CUFServiceException(e);
            }
        }
    }

    /**
     * Every role is detached first, so the list fully replaces the position's roles; an empty list
     * leaves the position with none.
     */
    @Transactional
    public void addRoles(Position p, List<Role> roles) {
        rs.detachAllRoles(p.getId());
        for (Role role : roles) {
            rs.addRole(p.getId(), role.getId());
        }
    }

    /**
     * Splits on semicolons without trimming, so "A; B" looks up " B"; a blank string gives an
     * empty list.
     */
    private List<UserGroup> getGroups(String sGroups) {
        List<UserGroup> userGroups = new ArrayList<>();
        if (StringUtils.isBlank(sGroups)) {
            return userGroups;
        }
        String[] groups = sGroups.split(";");
        for (String groupName : groups) {
            UserGroup ug = userService.getGroup(groupName);
            userGroups.add(ug);
        }
        return userGroups;
    }

    /**
     * Same splitting rules as getGroups, resolving each symbol with getPosition.
     */
    private List<Position> getPositions(String symbols) {
        List<Position> positionList = new ArrayList<>();
        if (StringUtils.isBlank(symbols)) {
            return positionList;
        }
        String[] positions = symbols.split(";");
        for (String symbol : positions) {
            Position p = structService.getPosition(symbol);
            positionList.add(p);
        }
        return positionList;
    }

    /**
     * Same splitting rules; each id goes through roleHelper, and a null role stops the import with
     * the IllegalArgumentException from Assert.notNull.
     */
    private List<Role> getRoles(String sRoles) {
        List<Role> roles = new ArrayList<>();
        if (StringUtils.isBlank(sRoles)) {
            return roles;
        }
        String[] roleIds = sRoles.split(";");
        for (String roleId : roleIds) {

            Role r = roleHelper.getRole(roleId);
            Assert.notNull(r, "Rola nie może być pusta");
            roles.add(r);
        }
        return roles;
    }

    /**
     * Splits the names into chunks of 500 and adds one NOT IN restriction per chunk.
     * DetachedCriteria joins restrictions with AND, so a row must fall outside every chunk. For
     * 1200 names the chunks hold 500, 500 and 200; an empty set adds no restriction at all.
     */
    private DetachedCriteria createNotInCriteria(Set<String> elements, String criteria, Class<?> clazz) {
        DetachedCriteria dc = DetachedCriteria.forClass(clazz);
        List<List<String>> parts = Lists.partition(Lists.newArrayList(elements), 500);
        for(List<String> part: parts) {
            dc.add(Restrictions.not(Restrictions.in(criteria, part)));
        }
        return dc;
    }
    
    /**
     * Keys recorded by the import methods; clean checks the stored groups, positions and org units
     * against them.
     */
    private Set<String> userNames = new HashSet<>();
    private Set<String> positionSymbols = new HashSet<>();
    private Set<String> ouSymbols = new HashSet<>();
    private Set<String> groupNames = new HashSet<>();

    /**
     * Wraps the duplicate-name exception in CUFServiceException.
     */
    public void createGroup(UserGroup ug) {
        try {
            userService.createGroup(ug);
        } catch (GroupAlreadyExistException e) {
            throw new CUFServiceException(e);
        }
    }

    @Override
    public void clean(String unusedUsersHandleType, String assignmentUsers) {
        removeUnusedGroups();
        removeUnusedPositions();
        removeUnusedUsers(unusedUsersHandleType, assignmentUsers);
        removeUnuserdOus();
    }

    @Override
    public void cacheUnusedUsers(Set<String> structureUsers) {
        // The NOT IN query is used unless the database is MSSQL and the user set reaches its
        // IN-parameter limit; in that case all users are loaded and filtered in memory below. On
        // any other database type the SQL path is taken whatever the set size.
        boolean isNotInClauseAcceptable = !NativeSqlUtils.getDatabaseType().equals(DatabaseType.MSSQL)
            || structureUsers.size() < NativeDatabase.getImplementation().getMaxNumberOfInClauseParameters();

        DetachedCriteria criteria = isNotInClauseAcceptable
            ? createNotInCriteria(structureUsers, "userName", User.class)
            : DetachedCriteria.forClass(User.class);

        // admin is always left out, and so is each name in the EMPTY_TASK_USER_NAME system
        // parameter split on semicolons; the loop skips admin because it is already excluded.
        criteria.add(Restrictions.ne("userName", "admin"));
        List<String> emptyTaskUserNames = Arrays.asList(SystemProperties.getString(DefinedSystemParameter.EMPTY_TASK_USER_NAME).split(";"));
        for (String userName : emptyTaskUserNames) {
            if (!userName.equals("admin")) {
                criteria.add(Restrictions.ne("userName", userName));
            }
        }

        // Positions, their higher positions and those positions' users are join-fetched into the
        // cached users. The joins repeat a user once per position, and DISTINCT_ROOT_ENTITY folds
        // the repeats back into one entry.
        criteria.setFetchMode("positions", FetchMode.JOIN);
        criteria.setFetchMode("positions.higherPosition", FetchMode.JOIN);
        criteria.setFetchMode("positions.higherPosition.user", FetchMode.JOIN);

        criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

        List<User> users = userFinder.findByCriteria(criteria);
        // With the SQL filter the result already holds only unused users; otherwise the names in
        // structureUsers are dropped here.
        if (isNotInClauseAcceptable) {
            cachedUnusedUsers = users;
        } else {
            cachedUnusedUsers = users.stream()
                .filter(user -> !structureUsers.contains(user.getUserName()))
                .collect(Collectors.toList());
        }
    }
}
