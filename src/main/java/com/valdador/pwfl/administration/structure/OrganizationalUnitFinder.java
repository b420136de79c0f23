package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Queries on OrganizationalUnit rows. The program's implementation is {@code OrganizationalUnitFinderImpl} (bean "organizationalUnitFinder").
 */
public interface OrganizationalUnitFinder {

	OrganizationalUnit get(Long id);

	OrganizationalUnit get(Long id, String... joins);

	List<OrganizationalUnit> getAll(String... joins);

	List<OrganizationalUnit> getAll(Integer start, Integer limit, String... joins);

	OrganizationalUnit findOne(DetachedCriteria dc);

	OrganizationalUnit findOneByProperty(String property, Object value, String... joins);

	List<OrganizationalUnit> findByProperty(String property, Object value, Integer start, Integer limit, String... joins);

	List<OrganizationalUnit> findByCriteria(DetachedCriteria dc);

	List<OrganizationalUnit> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult);

	long count(DetachedCriteria dc);

	long countAll();

	CountedResult<OrganizationalUnit> getCountedResult(DetachedCriteria dc, Sorter sorter, Integer start, Integer limit);

	/** Units whose name, symbol, higher unit's name and director position's name match (blank: any), one page. */
	CountedResult<OrganizationalUnit> find(String ouName, String ouSymbol, String higherOuName, String directorPositionName,
			Integer start, Integer limit, Sorter sorter);

	List<OrganizationalUnit> findByName(String ouName, String... joins);

	OrganizationalUnit findBySymbol(String symbol, String... joins);

	/** Every unit below the given one, at any depth (order undefined). */
	List<OrganizationalUnit> getSubOrganizationalUnits(Long ouId) throws OrganizationalUnitNotFoundException;

	/** The units of the user's positions. */
	List<OrganizationalUnit> findByUserName(String userName, String... joins) throws UserNotFoundException;

	/** The user's units with every unit below them. */
	List<OrganizationalUnit> getSubOrganizationalUnitsForUser(String userId) throws UserNotFoundException;
}
