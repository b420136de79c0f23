/*
 * Turns the users, positions, organizational units and user groups loaded through the four finders
 * into lists of maps, one map per entity, keyed by column name. Each build method runs its own
 * private criteria query, which sorts the rows and join-fetches the associations it reads later.
 * It then copies plain fields and flattens each reference to the other entity's symbol, or "" when
 * the reference is null. Collections are joined into one string with SEPARATOR between items. The
 * build methods share only the injected finders, so they can be called in any order.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper.internal;

import com.valdador.cuf.plannedtask.administration.structure.helper.ExportStructureBuilder;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExportStructureBuilderImpl implements ExportStructureBuilder {

	/**
	 * Item separator for joined collection columns. The join helpers trim by SEPARATOR.length(),
	 * so a longer separator is still removed whole from the end.
	 */
	private final String SEPARATOR = ";";
	
	@Autowired
	private UserFinder userFinder;
	@Autowired
	private PositionFinder posFinder;
	@Autowired
	private OrganizationalUnitFinder ouFinder;
	@Autowired
	private UserGroupFinder groupFinder;
	
	
	/* (non-Javadoc)
	 * @see com.valdador.cuf.plannedtask.administration.structure.helper.ExportStructureBuilder#buildUsersMap()
	 */
	@Override
	public List<Map<String, Object>> buildUsersMap() {
		// The list keeps the query order (last name ascending). With no users it is empty, not
		// null.
		List<Map<String, Object>> userList = new ArrayList<>();
		List<User> users = getAllUsers();
		for (User user : users) {
			Map<String, Object> userMap = new HashMap<>();
			userMap.put("userName", user.getUserName());
			userMap.put("firstName", user.getFirstName());
			userMap.put("lastName", user.getLastName());
			// The key stays present with an empty value, so every user map has the same eight
			// keys.
			userMap.put("password", ""); // Passwords are not exported.
			userMap.put("email", user.getEmail());
			userMap.put("number", user.getNumber());
			// For example, groups named A and B give "A;B". The set's iteration order decides the
			// order of the names.
			userMap.put("groups", joinGroupNames(user.getGroups()));
			userMap.put("positions", joinPositionSymbols(user.getPositions()));
			userList.add(userMap);
		}
		return userList;
	}

	/* (non-Javadoc)
	 * @see com.valdador.cuf.plannedtask.administration.structure.helper.ExportStructureBuilder#buildPositionsMap()
	 */
	@Override
	public List<Map<String, Object>> buildPositionsMap() {
		List<Map<String, Object>> positionList = new ArrayList<>();
		List<Position> positions = getAllPositions();
		for (Position position : positions) {
			Map<String, Object> positionMap = new HashMap<>();
			positionMap.put("name", position.getName());
			positionMap.put("symbol", position.getSymbol());
			// A position with no higher position gets "" here rather than null.
			positionMap.put("higherPosition", getHigherPositionSymbol(position));
			positionMap.put("orgUnit", getOrganizationalUnitSymbol(position));
			// Each role becomes packageId:processDefId:roleId, and roles are joined with
			// SEPARATOR.
			positionMap.put("roles", joinRoleIds(position.getRoles()));
			positionList.add(positionMap);
		}
		return positionList;
	}

	/* (non-Javadoc)
	 * @see com.valdador.cuf.plannedtask.administration.structure.helper.ExportStructureBuilder#buildOrgUnitsMap()
	 */
	@Override
	public List<Map<String, Object>> buildOrgUnitsMap() {
		List<Map<String, Object>> orgUnitList = new ArrayList<>();
		List<OrganizationalUnit> orgUnits = getAllOrgUnits();
		for (OrganizationalUnit orgUnit : orgUnits) {
			Map<String, Object> orgUnitMap = new HashMap<>();
			orgUnitMap.put("name", orgUnit.getName());
			orgUnitMap.put("symbol", orgUnit.getSymbol());
			// The keys here match those in OrgUnitMappings.getColumnNames().
			orgUnitMap.put("higherOrgUnit", getHigherOrganizationalUnitSymbol(orgUnit));
			orgUnitMap.put("directorPosition", getDirectorPositionSymbol(orgUnit));
			orgUnitList.add(orgUnitMap);
		}
		return orgUnitList;
	}

	/* (non-Javadoc)
	 * @see com.valdador.cuf.plannedtask.administration.structure.helper.ExportStructureBuilder#buildGroupsMap()
	 */
	@Override
	public List<Map<String, Object>> buildGroupsMap() {
		List<Map<String, Object>> groupList = new ArrayList<>();
		List<UserGroup> groups = getAllGroups();
		for (UserGroup group : groups) {
			Map<String, Object> groupMap = new HashMap<>();
			groupMap.put("name", group.getName());
			groupMap.put("description", group.getDescription());
			groupList.add(groupMap);
		}
		return groupList;
	}
	
	
	private List<User> getAllUsers() {
		DetachedCriteria dc = DetachedCriteria
				.forClass(User.class);
		// Users are sorted by last name, while the other three queries sort by name.
		dc.addOrder(Order.asc("lastName"));
		// Eagerly fetch groups and positions:
		dc.setFetchMode("groups", FetchMode.JOIN);
		dc.setFetchMode("positions", FetchMode.JOIN);
		// Joining two collections repeats each user once per group/position pair. For example, 2
		// groups and 3 positions give 6 rows, and this transformer collapses them back to one
		// user.
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		return userFinder.findByCriteria(dc);
	}
	
	private List<Position> getAllPositions() {
		DetachedCriteria dc = DetachedCriteria
				.forClass(Position.class);
		dc.addOrder(Order.asc("name"));
		// Eagerly fetch associations:
		dc.setFetchMode("roles", FetchMode.JOIN);
		dc.setFetchMode("higherPosition", FetchMode.JOIN);
		dc.setFetchMode("organizationalUnit", FetchMode.JOIN);
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		return posFinder.findByCriteria(dc);
	}

	
	private List<OrganizationalUnit> getAllOrgUnits() {
		DetachedCriteria dc = DetachedCriteria
				.forClass(OrganizationalUnit.class);
		dc.addOrder(Order.asc("name"));
		// Both references are read by the symbol helpers below and are fetched here with the
		// units.
		dc.setFetchMode("directorPosition", FetchMode.JOIN);
		dc.setFetchMode("higherOrganizationalUnit", FetchMode.JOIN);
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		return ouFinder.findByCriteria(dc);
	}
	
	private List<UserGroup> getAllGroups() {
		DetachedCriteria dc = DetachedCriteria
				.forClass(UserGroup.class);
		dc.addOrder(Order.asc("name"));
		// No fetch modes are set because only name and description are read from each group.
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		return groupFinder.findByCriteria(dc);
	}
	
	/**
	 * Each symbol helper maps a null reference to "", so the map value is never null for a missing
	 * link.
	 */
	private String getOrganizationalUnitSymbol(Position p) {
		if (p.getOrganizationalUnit() == null) {
			return "";
		}
		return p.getOrganizationalUnit().getSymbol();
	}
	
	private String getHigherPositionSymbol(Position p) {
		if (p.getHigherPosition() == null) {
			return "";
		}
		return p.getHigherPosition().getSymbol();
	}

	
	private String getDirectorPositionSymbol(OrganizationalUnit ou) {
		if (ou.getDirectorPosition() == null) {
			return "";
		}
		return ou.getDirectorPosition().getSymbol();
	}
	
	
	private String getHigherOrganizationalUnitSymbol(OrganizationalUnit ou) {
		if (ou.getHigherOrganizationalUnit() == null) {
			return "";
		}
		return ou.getHigherOrganizationalUnit().getSymbol();
	}
	
	
	/**
	 * For example, roles (p1,d1,r1) and (p2,d2,r2) give "p1:d1:r1;p2:d2:r2".
	 */
	private String joinRoleIds(Set<Role> roles) {
		StringBuilder sb = new StringBuilder();
		for (Role role : roles) {
			sb.append(role.getPackageId());
			sb.append(":");
			sb.append(role.getProcessDefId());
			sb.append(":");
			sb.append(role.getRoleId());
			sb.append(SEPARATOR);
		}
		// An empty set leaves the builder empty. The guard stops setLength from getting a negative
		// value, which would throw.
		if (sb.length() > 0) {
			// Remove last separator:
			sb.setLength(sb.length() - SEPARATOR.length());
		}
		return sb.toString();
	}
	
	
	private String joinGroupNames(Set<UserGroup> groups) {
		StringBuilder sb = new StringBuilder();
		for (UserGroup group : groups) {
			sb.append(group.getName());
			sb.append(SEPARATOR);
		}
		if (sb.length() > 0) {
			// Remove last separator:
			sb.setLength(sb.length() - SEPARATOR.length());
		}
		return sb.toString();
	}
	
	
	private String joinPositionSymbols(Set<Position> positions) {
		StringBuilder sb = new StringBuilder();
		for (Position position : positions) {
			sb.append(position.getSymbol());
			sb.append(SEPARATOR);
		}
		if (sb.length() > 0) {
			// Remove last separator:
			sb.setLength(sb.length() - SEPARATOR.length());
		}
		return sb.toString();
	}
	
}
