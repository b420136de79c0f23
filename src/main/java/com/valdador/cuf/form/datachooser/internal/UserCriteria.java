/*
 * Turns data-chooser settings into a Hibernate DetachedCriteria over User. The constructor
 * resolves custom keys into plain properties, and setFieldValues parses them into the
 * package-visible fields. During that parsing, roles and organizational units are looked up
 * through services, so bad input fails early with IllegalArgumentException. buildCriteria then
 * adds group, position, excluded-user and text-filter restrictions to the query, and the List or
 * single-Sorter overloads also add ordering. Ordering comes from the sortBy setting or, when that
 * is absent, from the caller's sorters.
 */
package com.valdador.cuf.form.datachooser.internal;

import com.google.common.collect.Sets;
import com.valdador.cuf.form.datachooser.internal.filter.CriteriaFilter;
import com.valdador.cuf.form.datachooser.internal.filter.CriteriaFilterHolder;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitNotFoundException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.sql.JoinType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserCriteria {

	private static final Logger log = LoggerFactory.getLogger(UserCriteria.class);

	Set<String> groups = new HashSet<>();
	Set<String> excludedGroups = new HashSet<>();
	Set<String> excludedUsers = new HashSet<>();
	Set<Long> roles = new HashSet<>();
	Set<String> ouSymbols = new HashSet<>();
	boolean subOrgUnits = false;
	Set<String> filterBy = new HashSet<>();
	List<String> sortBy = new ArrayList<>();
	boolean joinOrgUnits = false;
	boolean joinSuperiors = false;
	boolean filterWords = false;
	/**
	 * A custom key ending with this text names a variable in the criteria map rather than a
	 * literal value; removeSuffix strips exactly its length.
	 */
	final String suffix = "Var";
	private final String separator = ";";
	String query;

	private String[] availableSortFields = new String[] {"userName", "firstName", "lastName", "fullName", "reverseName",
			"firstLastNameAllWords"};

	/**
	 * This is the same array object as availableSortFields, so a change to one list changes both.
	 */
	private String[] availableFilterFields = availableSortFields;

	/**
	 * Leaves every set empty and query null; setFieldValues can then be called directly.
	 */
	UserCriteria() {
	}

	public UserCriteria(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		Map<String, String> props = convertProps(mCriteria, mCustomKeys);
		// The query text comes from the raw criteria map, not from the converted properties.
		query = mCriteria.get("GetDataChooserContentServlet_parameter_query");

		setFieldValues(props);
	}

	void setFieldValues(Map<String, String> props) {
		readSet(groups, props, "groups");
		readSet(excludedGroups, props, "excludedGroups");
		readSet(excludedUsers, props, "excludedUsers");
		readSet(ouSymbols, props, "ouSymbols");
		// The fullName default applies only when the key is absent; a present but blank filterBy
		// leaves the set empty, and buildFilters then adds no filter.
		readSet(filterBy, props, "filterBy", "fullName");
		// The blank default is never added, so a missing sortBy leaves the list empty and
		// buildOrder falls back to the caller's sorters.
		readSet(sortBy, props, "sortBy", "");
		readRoleSet(roles, props);
		subOrgUnits = readBoolean(props.get("subOrgUnits"));
		joinSuperiors = readBoolean(props.get("joinSuperiors"));
		joinOrgUnits = readBoolean(props.get("joinOrgUnits"));
		filterWords = readBoolean(props.get("filterWords"));

		// Must run after ouSymbols and subOrgUnits are read, and validateFilters after filterBy,
		// since both work on the values just parsed.
		addSubOus();
		validateFilters();
	}

	void validateFilters() {
		for (String field : filterBy) {
			if (!Arrays.asList(availableFilterFields).contains(field)) {
				throw new IllegalArgumentException("Nieprawidłowe pole filtrowania: " + field);
			}
		}
	}

	void addSubOus() {
		if (subOrgUnits) {
			// Sub-units are gathered separately and added after the loop, because adding to
			// ouSymbols while iterating it would throw ConcurrentModificationException.
			Set<String> ouAndSubOus = Sets.newHashSet();
			for (String ouSym : ouSymbols) {
				OrganizationalUnit ou = FinderFactory.getOrganizationalUnitFinder().findBySymbol(ouSym);
				if (ou == null) {
					throw new IllegalArgumentException("Nie znaleziono jednostki o symbolu: " + ouSym);
				}

				try {
					List<OrganizationalUnit> list = FinderFactory.getOrganizationalUnitFinder()
							.getSubOrganizationalUnits(ou.getId());
					log.debug("Znaleziono " + list.size() + " jednostki podrzędne dla jednostki: " + ouSym);
					for (OrganizationalUnit organizationalUnit : list) {
						log.debug("Dodaje jednostkę: " + organizationalUnit.getSymbol());
						ouAndSubOus.add(organizationalUnit.getSymbol());
					}
				} catch (OrganizationalUnitNotFoundException e) {
					// The checked lookup failure is rethrown unchecked, so the constructor
					// declares no exceptions.
					throw new ServiceException(e);
				}
			}
			ouSymbols.addAll(ouAndSubOus);
		}
	}

	boolean readBoolean(String val) {
		// Only the exact lowercase text "true" counts; "TRUE" or " true" reads as false.
		if (StringUtils.isNotBlank(val) && val.equals("true")) {
			return true;
		}
		return false;
	}

	void readRoleSet(Set<Long> set, Map<String, String> props) {
		String val = props.get("roles");

		if (StringUtils.isBlank(val)) {
			return;
		}

		// Expects entries such as "a:b:c;d:e:f"; each entry's three colon-separated parts go to
		// getRole, and only the resulting role id is kept.
		String[] split = val.split(separator);
		for (String roleId : split) {
			// String.split drops trailing empty parts, so "a:b:" yields two parts and fails
			// validateRoleId.
			String[] rid = roleId.split(":");
			validateRoleId(rid, roleId);

			Role r = ServiceFactory.getRoleService().getRole(rid[0], rid[1], rid[2]);
			if (r == null) {
				throw new IllegalArgumentException("Nie znaleziono roli o id: " + roleId);
			}

			set.add(r.getId());
		}
	}

	void validateRoleId(String[] rid, String roleId) {
		if (rid.length != 3) {
			throw new IllegalArgumentException("Nieprawidłowy format id roli: " + roleId);
		}
	}

	void readSet(Collection<String> set, Map<String, String> props, String key) {
		readSet(set, props, key, null);
	}

	void readSet(Collection<String> set, Map<String, String> props, String key, String defaultValue) {
		if (!props.containsKey(key) && StringUtils.isNotBlank(defaultValue)) {
			set.add(defaultValue);
		}

		String val = props.get(key);
		if (StringUtils.isBlank(val)) {
			return;
		}

		// For example "g1;g2" adds g1 and g2. Parts are not trimmed, so "g1; g2" adds " g2". A Set
		// collapses duplicates, but the sortBy List keeps them.
		String[] split = val.split(separator);
		set.addAll(Arrays.asList(split));
	}

	/**
	 * Convert parameters defined as variables to regular value.
	 */
	Map<String, String> convertProps(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		Map<String, String> map = new HashMap<>();
		for (String key : mCustomKeys.keySet()) {
			// For example the custom key "groupsVar" with value "myVar" looks up myVar in the
			// criteria map and stores the result under "groups"; a missing variable throws
			// IllegalArgumentException.
			if (key.endsWith(suffix)) {
				String varId = mCustomKeys.get(key);
				map.put(removeSuffix(key), getVarValue(mCriteria, varId));
			} else {
				String value = mCustomKeys.get(key);
				map.put(key, value);
			}
		}
		return map;
	}

	String getVarValue(Map<String, String> mCriteria, String varId) {
		validateCriteria(mCriteria, varId);
		return mCriteria.get(varId);
	}

	void validateCriteria(Map<String, String> mCriteria, String varId) {
		if (!mCriteria.containsKey(varId)) {
			throw new IllegalArgumentException("Brak zmiennej " + varId
					+ " w formCriteria. DataChooser nie może odczytać wartości zmiennej.");
		}
	}

	String removeSuffix(String key) {
		// Assumes the key ends with the suffix; "groupsVar" becomes "groups".
		return key.substring(0, key.length() - suffix.length());
	}

	public DetachedCriteria buildCriteria(Sorter sorter) {
		List<Sorter> sorters = new ArrayList<>();
		// A null sorter gives an empty list, so only sortBy ordering can apply.
		if (sorter != null) {
			sorters.add(sorter);
		}
		return buildCriteria(sorters);
	}

	public DetachedCriteria buildCriteria(List<Sorter> sorters) {
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);

		buildCriteria(dc);
		buildOrder(dc, sorters);

		return dc;
	}

	/**
	 * Builds the restrictions without any ordering.
	 */
	public DetachedCriteria buildCriteria() {
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);

		buildCriteria(dc);

		return dc;
	}

	public void buildCriteria(DetachedCriteria dc) {
		// The left joins to positions and groups can return one row per matching position or
		// group; this collapses them back to one User each.
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

		buildGroupCriteria(dc);
		buildPositionCriteria(dc);
		buildUserCriteria(dc);
		buildFilters(dc);
	}

	private void buildUserCriteria(DetachedCriteria dc) {
		if (!CollectionUtils.isEmpty(excludedUsers)) {
			// Excluded users are matched by userName, not by id.
			dc.add(Restrictions.not(Restrictions.in("userName", excludedUsers)));
		}
	}

	private void buildPositionCriteria(DetachedCriteria dc) {
		// The positions alias is created once because both the orgUnits and roles aliases are
		// built from it.
		if (!CollectionUtils.isEmpty(roles) || !CollectionUtils.isEmpty(ouSymbols)) {
			dc.createAlias("positions", "positions", JoinType.LEFT_OUTER_JOIN);
		}

		if (!CollectionUtils.isEmpty(ouSymbols)) {
			dc.createAlias("positions.organizationalUnit", "orgUnits", JoinType.LEFT_OUTER_JOIN);
		}

		if (!CollectionUtils.isEmpty(roles)) {
			dc.createAlias("positions.roles", "roles", JoinType.LEFT_OUTER_JOIN);
		}

		// Both restrictions apply to the same joined position row, so with roles and ouSymbols set
		// a user matches only if one position has a listed role and a listed unit.
		if (!CollectionUtils.isEmpty(roles)) {
			dc.add(Restrictions.in("roles.id", roles));
		}

		if (!CollectionUtils.isEmpty(ouSymbols)) {
			dc.add(Restrictions.in("orgUnits.symbol", ouSymbols));
		}
	}

	private void buildGroupCriteria(DetachedCriteria dc) {
		if (!CollectionUtils.isEmpty(excludedGroups) || !CollectionUtils.isEmpty(groups)) {
			dc.createAlias("groups", "groups", JoinType.LEFT_OUTER_JOIN);
		}

		if (!CollectionUtils.isEmpty(excludedGroups)) {
			// Checked through a subquery, so a user who is in an excluded group is left out even
			// when also in another group.
			DetachedCriteria excluded = DetachedCriteria.forClass(User.class, "excludedUser");
			excluded.createAlias("excludedUser.groups", "excludedUserGroups");
			excluded.add(Restrictions.in("excludedUserGroups.name", excludedGroups));
			excluded.setProjection(Projections.property("excludedUser.id"));
			dc.add(Subqueries.propertyNotIn("id", excluded));
		}

		if (!CollectionUtils.isEmpty(groups)) {
			// A user in any one of the listed groups matches.
			dc.add(Restrictions.in("groups.name", groups));
		}
	}

	void buildOrder(DetachedCriteria dc, Sorter dcSorter) {
		List<Sorter> sorters = new ArrayList<>();
		if (dcSorter != null) {
			sorters.add(dcSorter);
		}
		buildOrder(dc, sorters);
	}

	void buildOrder(DetachedCriteria dc, List<Sorter> dcSorters) {
		List<Sorter> sorters = buildSorters();

		// If sortBy parameter is not defined, we'll use default sorters (from DataChooser)
		if (sorters.isEmpty()&&CollectionUtils.isNotEmpty(dcSorters)) {
			sorters.addAll(dcSorters);
		}

		for (Sorter sorter : sorters) {
			if (sorter.getDirection() == SortDirection.ASC) {
				dc.addOrder(Order.asc(sorter.getProperty()));
			} else {
				dc.addOrder(Order.desc(sorter.getProperty()));
			}
		}
	}

	List<Sorter> buildSorters() {
		List<Sorter> sorters = new ArrayList<>();
		for (String sort : sortBy) {
			// For example "lastName:desc" becomes Sorter("lastName", DESC); validateSort already
			// accepted the direction case-insensitively, so upper-casing makes valueOf succeed.
			String[] split = sort.split(":");
			validateSort(split, sort);
			sorters.add(new Sorter(split[0], SortDirection.valueOf(split[1].toUpperCase())));
		}
		return sorters;
	}

	void validateSort(String[] split, String sort) {
		if (split.length != 2) {
			throw new IllegalArgumentException("Nieprawidłowy format sortowania: " + sort);
		}
		if (!Arrays.asList(availableSortFields).contains(split[0])) {
			throw new IllegalArgumentException("Nieprawidłowe pole sortowania: " + split[0]);
		}
		if (!split[1].equalsIgnoreCase("asc") && !split[1].equalsIgnoreCase("desc")) {
			throw new IllegalArgumentException("Nieprawidłowe kierunek sortowania: " + split[1]);
		}
	}

	void buildFilters(DetachedCriteria dc) {
		if (StringUtils.isBlank(query) || filterBy.isEmpty()) {
			return;
		}

		// All fields share one disjunction, so a match in any field on any word is enough.
		Disjunction or = Restrictions.disjunction();
		for (String field : filterBy) {
			// Filters are looked up under the field name prefixed with "user.".
			CriteriaFilter cf = CriteriaFilterHolder.getFilter("user." + field);
			if (filterWords) {
				// For example "Jan Kow" adds separate conditions for "Jan" and "Kow"; consecutive
				// spaces produce empty words, which are passed on as well.
				for (String value : query.split(" ")) {
					cf.addFilter(or, value, field);
				}
			} else {
				cf.addFilter(or, query, field);
			}
		}

		dc.add(or);
	}

	/**
	 * These flags are only read here; buildCriteria does not use them.
	 */
	public boolean isJoinOrgUnits() {
		return joinOrgUnits;
	}

	public boolean isJoinSuperiors() {
		return joinSuperiors;
	}

}
