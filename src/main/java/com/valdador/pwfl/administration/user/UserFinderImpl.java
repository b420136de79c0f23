/*
 * Queries User entities with Hibernate criteria, mostly limited to active users. The overridden
 * findByCriteria, count and getCountedResult add active = true to the criteria they are given,
 * then delegate to BaseFinderImpl. Lookups that call dao.findByCriteria or the QueryExecutor
 * directly skip that filter. Role queries OR together one AND group per RoleFilter. findByFilters
 * pages in two passes: first distinct user names, then the full users with their associations
 * fetched.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.structure.role.RoleFilter;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.search.UserSorter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("userFinder")
@Transactional
public class UserFinderImpl extends BaseFinderImpl<User, Long, UserDao> implements UserFinder {

    /**
     * Supplies the session for findByFilters and runs the user-name projection outside the base
     * finder.
     */
    @Autowired
    private QueryExecutor qu;
    
    @Autowired
    private RoleFinder rf;

	/**
	 * Sets the dao field inherited from BaseFinderImpl, which the base finder methods and the
	 * direct dao calls here both use.
	 */
	@Autowired
	public void setDao(UserDao dao) {
		this.dao = dao;
	}

	@Override
	public User findByUserName(String userName, String... joins) {
		return findOneByProperty("userName", userName, joins);
	}

	@Override
	public User findByUserName(String userName, boolean onlyActive, String... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        dc.add( Restrictions.eq("userName", userName) );

        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }

        // Paging is left open, and with onlyActive false inactive users match too. Only the first
        // row is returned, or null when none matches.
        List<User> users = findByCriteria(dc, null, null, onlyActive);

        if (users.isEmpty()) {
        	return null;
        }
        return users.get(0);
    }

	@Override
	public List<User> findByRoleId(Long roleId) {
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        // From here dc is the positions subcriteria, so the role alias and restriction apply to
        // the user's positions. The query goes straight to the dao, so inactive users are not
        // excluded.
        dc = dc.createCriteria("positions");
        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        dc.setFetchMode("roles", FetchMode.JOIN);
        dc.createAlias("roles", "roles");
        dc.add( Restrictions.eq("roles.id", roleId) );

        return dao.findByCriteria(dc);
	}

    @Override
    public List<User> findByOUs(List<String> ouSymbols) {
    	// An empty symbol list returns a new empty list without querying.
    	if (ouSymbols.isEmpty()) {
    		return new ArrayList<>();
    	}
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        // The active restriction goes on the root before dc moves to the organizational unit
        // subcriteria. Passing false below stops findByCriteria from adding active to that
        // subcriteria instead.
        dc.add( Restrictions.eq("active", true) );
        dc = dc.createCriteria("positions");
        dc = dc.createCriteria("organizationalUnit");
        dc.add( Restrictions.in("symbol", ouSymbols) );
        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

        return findByCriteria(dc, null, null, false);
    }

    @Override
    public List<User> findByOU(String ouSymbol) {
        return findByOUs(Arrays.asList(ouSymbol));
    }

	public List<User> findByGroup(String groupName) throws GroupNotFoundException {
        return findByGroups(Arrays.asList(groupName));
    }

	@Override
	public List<User> findByGroups(List<String> groups) {
		// Empty input returns at once. Otherwise users in any named group come back through
		// findByCriteria, which limits them to active users.
		if (groups.isEmpty()) {
			return new ArrayList<>();
		}
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        dc.createAlias("groups", "groups");
        dc.add(Restrictions.in("groups.name", groups));

        return findByCriteria(dc);
	}

    @Override
    public List<User> getAll(Integer start, Integer limit, String... joins){
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        dc.add(Restrictions.eq("active", true));
        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        return findByCriteria(dc, start, limit);
    }

    @Override
    public List<User> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult) {
        return findByCriteria(dc, firstResult, maxResult, true);
    }

    /**
     * Adds active = true to the caller's criteria object in place, before the base finder runs it
     * with the given offset and limit.
     */
    public List<User> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult, boolean onlyActive) {
        if (onlyActive) {
            dc.add(Restrictions.eq("active", true));
        }
        return super.findByCriteria(dc, firstResult, maxResult);
    }

    @Override
    public List<User> findByCriteria(DetachedCriteria dc) {
        return findByCriteria(dc, null, null);
    }

    @Override
    public long count(DetachedCriteria dc) {
        // The active restriction is added to the passed criteria, so the count covers active users
        // only.
        dc.add(Restrictions.eq("active", true));
        return super.count(dc);
    }

    @Override
    public long countAll() {
        // Because count adds the active restriction, countAll counts active users only, not every
        // row.
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        return count(dc);
    }

    @Override
    public CountedResult<User> getCountedResult(DetachedCriteria dc, Sorter sorter, Integer start, Integer limit) {
        dc.add(Restrictions.eq("active", true));
        return super.getCountedResult(dc, sorter, start, limit);
    }

    @Override
    public List<String> findUserNamesByGroups(List<String> groups) {
    	if (groups.isEmpty()) {
    		return new ArrayList<>();
    	}
        // Returns only the userName column of users in any of the groups. It runs through the
        // QueryExecutor, so no active filter is applied.
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        dc.createAlias("groups", "groups");
        dc.add(Restrictions.in("groups.name", groups));
        dc.setProjection(Projections.property("userName"));

        return qu.findByCriteria(dc);
    }

    @Override
    public List<User> findByRoles(List<RoleFilter> filters) {
    	DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        // dc now points at positions, so the roles alias below is on each position's roles.
        // Results are made distinct per user, and the dao call applies no active filter.
        dc = dc.createCriteria("positions");
        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        dc.setFetchMode("roles", FetchMode.JOIN);
        dc.createAlias("roles", "roles");

        // For example, a filter with role ids [3, 4] and package P gives roles.roleId in (3, 4)
        // and roles.packageId = P. A second filter with only process D gives roles.processDefId =
        // D or a matching package-level role, and the two groups are ORed.
        Disjunction or = Restrictions.disjunction();
        for (RoleFilter roleFilter : filters) {
			Conjunction and = Restrictions.conjunction();

			if (CollectionUtils.isNotEmpty(roleFilter.getRoleIds())) {
				and.add(Restrictions.in("roles.roleId", roleFilter.getRoleIds()));
			}
			if (StringUtils.isNotBlank(roleFilter.getPackageId())) {
				and.add(Restrictions.eq("roles.packageId", roleFilter.getPackageId()));
			}
			if (StringUtils.isNotBlank(roleFilter.getProcessDefId())) {
				Disjunction por = Restrictions.disjunction();
				por.add(Restrictions.eq("roles.processDefId", roleFilter.getProcessDefId()));
				addGlobalRolesUsedInProcess(por, roleFilter.getProcessDefId());
				and.add(por);
			}
			or.add(and);
		}
        dc.add(or);
        return dao.findByCriteria(dc);
    }
    
    /**
     * Adds to the process disjunction an alternative for package-level roles that RoleFinder
     * returns for the process: such roles match by id while having a null processDefId. Nothing is
     * added when there are none, leaving only the direct processDefId match.
     */
    private void addGlobalRolesUsedInProcess(Disjunction disjunction, String processDefId) {
		List<Role> roles = rf.findByProcess(processDefId);
    	List<Long> globalRoleIds = new ArrayList<>();
    	
		for (Role role : roles) {
			if (role.isPackageLevel()) {
				globalRoleIds.add(role.getId());
			}
		}
		
		if (!globalRoleIds.isEmpty()) {
			Conjunction and = Restrictions.conjunction();
			and.add(Restrictions.isNull("roles.processDefId"));
			and.add(Restrictions.in("roles.id", globalRoleIds));
			
			disjunction.add(and);
		}
	}

	@Override
	public CountedResult<User> findByFilters(List<HibernateFilter> filters, UserSorter sorter, int start, int limit) {
		CountedResult<User> result = new CountedResult<>();

		// The same criteria serves the total count and then, with its projection replaced, the
		// page of user names.
		Criteria subCriteria = qu.getSession().createCriteria(User.class);
		subCriteria.add(Restrictions.eq("active", true));
		
		// The joins are left outer, so users without positions, roles or groups can still satisfy
		// filters that don't touch them. Without filters no joins are made.
		if (CollectionUtils.isNotEmpty(filters)) {
			subCriteria.createAlias("positions", "positions", JoinType.LEFT_OUTER_JOIN);
			subCriteria.createAlias("positions.organizationalUnit", "organizationalUnit", JoinType.LEFT_OUTER_JOIN);
			subCriteria.createAlias("positions.roles", "roles", JoinType.LEFT_OUTER_JOIN);
			subCriteria.createAlias("groups", "groups", JoinType.LEFT_OUTER_JOIN);

			for (HibernateFilter filter : filters) {
				subCriteria.add(filter.buildCriterion());
			}
		}

		// Counts distinct user names, so a user reached through several joined rows counts once.
		result.setTotal(((Long) subCriteria.setProjection(Projections.countDistinct("userName"))
				.uniqueResult()).intValue());

		// Projecting distinct user names makes start and limit count users rather than joined
		// rows.
		ProjectionList pl = Projections.projectionList();
		pl.add(Projections.distinct(Property.forName("userName")), "userName");

		if (sorter != null) {
			String sortProperty = sorter.getProperty();
			// Any sort property other than userName is added to the projection, so the ordered
			// column is also in the distinct select and aliasToBean sets it.
			if (!"userName".equals(sortProperty)) {
				pl.add(Property.forName(sortProperty), sortProperty);
			}

			if (sorter.getDirection() == SortDirection.ASC) {
				subCriteria.addOrder(Order.asc(sorter.getProperty()));
			} else {
				subCriteria.addOrder(Order.desc(sorter.getProperty()));
			}
		}

		subCriteria.setProjection(pl);
		subCriteria.setResultTransformer(Transformers.aliasToBean(User.class));

		subCriteria.setFirstResult(start);
		subCriteria.setMaxResults(limit);

		// These beans carry only userName and the sort property. Their names, in page order,
		// select the full users below.
		List<User> users = subCriteria.list();
		List<String> userNames = getUserNamesToFind(users);
		
		// An empty page yields an empty data list while the total stays set.
		users = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(userNames)) {

			DetachedCriteria dc = DetachedCriteria.forClass(User.class);

			// An IN query doesn't keep the page order, so the sort is applied again, and
			// positions, units, groups and roles are fetched in the same query.
			dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
			dc.add(Restrictions.in("userName", userNames));
			if (sorter != null) {
				if (sorter.getDirection() == SortDirection.ASC) {
					dc.addOrder(Order.asc(sorter.getProperty()));
				} else {
					dc.addOrder(Order.desc(sorter.getProperty()));
				}
			}
			dc.setFetchMode("positions", FetchMode.JOIN);
			dc.setFetchMode("positions.organizationalUnit", FetchMode.JOIN);
			dc.setFetchMode("groups", FetchMode.JOIN);
			dc.setFetchMode("positions.roles", FetchMode.JOIN);
			UserFinder uf = FinderFactory.getUserFinder();
			users = uf.findByCriteria(dc);
		}

		result.setData(users);
		
		return result;
	}
	
	/**
	 * Maps the projected beans to their user names, keeping their order and any duplicates.
	 */
	private List<String> getUserNamesToFind(List<User> users) {
		List<String> userNames = new ArrayList<>();
		for (User u : users) {
			userNames.add(u.getUserName());
		}
		
		return userNames;
	}

}
