/*
 * Read-only queries on user groups: by id, by a single property or by a Hibernate
 * DetachedCriteria, with optional paging and join names. No method here writes a group.
 */
package com.valdador.pwfl.administration.user;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Queries on user groups. The program's implementation is {@code UserGroupFinderImpl}
 * (bean "userGroupFinder").
 */
public interface UserGroupFinder {

	UserGroup get(Long id);

	UserGroup get(Long id, String... joins);

	List<UserGroup> getAll(String... joins);

	List<UserGroup> getAll(Integer start, Integer limit, String... joins);

	UserGroup findOne(DetachedCriteria dc);

	UserGroup findOneByProperty(String property, Object value, String... joins);

	List<UserGroup> findByProperty(String property, Object value, Integer start, Integer limit, String... joins);

	List<UserGroup> findByCriteria(DetachedCriteria dc);

	List<UserGroup> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult);

	/**
	 * Returns a number rather than rows for the given criteria, as a primitive long.
	 */
	long count(DetachedCriteria dc);

	long countAll();
}
