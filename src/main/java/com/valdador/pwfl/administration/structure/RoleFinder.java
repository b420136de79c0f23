package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Queries on Role rows. The program's implementation is {@code RoleFinderImpl} (bean "roleFinder").
 */
public interface RoleFinder {

	Role get(Long id);

	Role get(Long id, String... joins);

	List<Role> getAll(String... joins);

	List<Role> getAll(Integer start, Integer limit, String... joins);

	Role findOne(DetachedCriteria dc);

	Role findOneByProperty(String property, Object value, String... joins);

	List<Role> findByProperty(String property, Object value, Integer start, Integer limit, String... joins);

	List<Role> findByCriteria(DetachedCriteria dc);

	List<Role> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult);

	long count(DetachedCriteria dc);

	long countAll();

	CountedResult<Role> getCountedResult(DetachedCriteria dc, Sorter sorter, Integer start, Integer limit);

	List<Role> findByPosition(Long positionId);

	List<Role> findByUserName(String userName);

	/** Roles whose name, package and process match (case-insensitive, part of the text); a blank filter matches all. */
	List<Role> findRoles(String name, String packageId, String processDefId);

	/** The role that performs the activity (its performer), or null when none is stored. */
	Role findByActivity(String packageId, String processDefId, String activityDefId);

	/** The roles performing the activities of the process, each once, in order of appearance. */
	List<Role> findByProcess(String processDefId);
}
