package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.structure.role.RoleFilter;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.search.UserSorter;
import com.valdador.pwfl.search.hibernate.HibernateFilter;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Queries on users. Unless a method says otherwise only active users are returned.
 * The program's implementation is {@code UserFinderImpl} (bean "userFinder").
 */
public interface UserFinder {

	User get(Long id);

	User get(Long id, String... joins);

	List<User> getAll(String... joins);

	List<User> getAll(Integer start, Integer limit, String... joins);

	User findOne(DetachedCriteria dc);

	User findOneByProperty(String property, Object value, String... joins);

	List<User> findByProperty(String property, Object value, Integer start, Integer limit, String... joins);

	List<User> findByCriteria(DetachedCriteria dc);

	List<User> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult);

	List<User> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult, boolean onlyActive);

	long count(DetachedCriteria dc);

	long countAll();

	/** One page of the active users the criteria select, with the number of all of them. */
	CountedResult<User> getCountedResult(DetachedCriteria dc, Sorter sorter, Integer start, Integer limit);

	User findByUserName(String userName, String... joins);

	User findByUserName(String userName, boolean onlyActive, String... joins);

	List<User> findByRoleId(Long roleId);

	/** Users holding a role that matches any of the filters. */
	List<User> findByRoles(List<RoleFilter> filters);

	/** One page of the active users that meet all filters, with the number of all of them. */
	CountedResult<User> findByFilters(List<HibernateFilter> filters, UserSorter sorter, int start, int limit);

	List<User> findByOU(String ouSymbol);

	List<User> findByOUs(List<String> ouSymbols);

	List<User> findByGroup(String groupName) throws GroupNotFoundException;

	List<User> findByGroups(List<String> groups);

	List<String> findUserNamesByGroups(List<String> groups);
}
