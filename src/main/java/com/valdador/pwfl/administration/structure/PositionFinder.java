package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Queries on Position rows. The program's implementation is {@code PositionFinderImpl} (bean "positionFinder").
 */
public interface PositionFinder {

	Position get(Long id);

	Position get(Long id, String... joins);

	List<Position> getAll(String... joins);

	List<Position> getAll(Integer start, Integer limit, String... joins);

	Position findOne(DetachedCriteria dc);

	Position findOneByProperty(String property, Object value, String... joins);

	List<Position> findByProperty(String property, Object value, Integer start, Integer limit, String... joins);

	List<Position> findByCriteria(DetachedCriteria dc);

	List<Position> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult);

	long count(DetachedCriteria dc);

	long countAll();

	CountedResult<Position> getCountedResult(DetachedCriteria dc, Sorter sorter, Integer start, Integer limit);

	/** Positions whose name, symbol, higher position's name and unit's name match (blank: any), one page. */
	CountedResult<Position> find(String positionName, String positionSymbol, String higherPositionName, String ouName,
			Integer start, Integer limit, Sorter sorter);

	Position getPosition(Long id, String... joins);

	List<Position> findByUserName(String userName, String... joins);

	Position findBySymbol(String symbol, String... joins);

	List<Position> findByRole(Long roleId, String... joins);

	List<Position> findByName(String positionName, String... joins);

	/** The logins of the users holding the positions directly above the user's positions. */
	List<String> getUserSuperiors(String userName);

	/** Positions no user holds. */
	List<Position> findAvailablePositions(String... joins);
}
