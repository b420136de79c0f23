/*
 * Looks up positions in the organizational structure. Criteria queries filter positions by user,
 * role, name or vacancy and turn the requested association paths into fetch joins. The paged
 * search adds like filters on the position and on its joined higher position and unit, then loads
 * each result's roles. getUserSuperiors builds on findByUserName to collect the user names of the
 * holders of the user's higher positions.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.support.BaseDao;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Hibernate;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("positionFinder")
@Transactional
public class PositionFinderImpl extends BaseFinderImpl<Position, Long, PositionDao> implements PositionFinder {
	@Autowired
	private QueryExecutor executor;
	@Autowired
	public void setDao(PositionDao dao){
		this.dao = dao;
	}

	@Override
	public Position getPosition(Long id,String ... joins) {
		return dao.get(id,joins);
	}
	@Override
	public List<Position> findByUserName(String userName,String ... joins) {
		DetachedCriteria dc=DetachedCriteria.forClass(Position.class);
		// Fetch joins on collections repeat the root row once per child, and this transformer
		// collapses those rows back to one Position each.
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		for(String join:joins){
			dc.setFetchMode(join,FetchMode.JOIN);
		}
		// This is an inner join, so only positions that have a user can match.
		dc.createAlias("user","user");
		dc.add(Restrictions.eq("user.userName", userName));
		return dao.findByCriteria(dc);
	}
	@Override
	public Position findBySymbol(String symbol,String ... joins){
		return dao.findOneByProperty("symbol", symbol, joins);
	}
	@Override
	public List<Position> findByRole(Long roleId,String ... joins){
		DetachedCriteria dc=DetachedCriteria.forClass(Position.class);
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		dc.setFetchMode("roles", FetchMode.JOIN);
		// The role filter runs in a subquery on its own alias. If the restriction were put on the
		// fetched roles join, the loaded roles collection would hold only the matching role. This
		// way each returned position carries all its roles.
		DetachedCriteria withRole=DetachedCriteria.forClass(Position.class,"p");
		withRole.createAlias("p.roles", "r");
		withRole.add(Restrictions.eq("r.id",roleId));
		withRole.setProjection(Projections.id());
		dc.add(Subqueries.propertyIn("id", withRole));
		// roles is already fetched above, so it is skipped here to avoid setting the
		// fetch mode twice.
		for(String join:joins){
			if(join.equals("roles")){
				// już zrobione
			}else{
				dc.setFetchMode(join,FetchMode.JOIN);
			}
		}
		return dao.findByCriteria(dc);
	}

	@Override
	public List<Position> findByName(String positionName, String ... joins) {
		DetachedCriteria dc=DetachedCriteria.forClass(Position.class);
		// Distinct roots keep a position from repeating when a requested join is a collection.
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		dc.add(Restrictions.eq("name", positionName));
		for(String join:joins){
			dc.setFetchMode(join,FetchMode.JOIN);
		}
		return findByCriteria(dc);
	}

	public List<Position> findAvailablePositions(String ... joins) {
		DetachedCriteria dc=DetachedCriteria.forClass(Position.class);
		// A position counts as available when it has no user assigned.
		dc.add(Restrictions.isNull("user"));
		for(String join:joins){
			dc.setFetchMode(join,FetchMode.JOIN);
		}
		return findByCriteria(dc);
	}

	@Override
	public CountedResult<Position> find(String positionName, String positionSymbol, String higherPositionName,
			String ouName, Integer start, Integer limit, Sorter sorter) {
		DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
		addLike("name", positionName, dc);
		addLike("symbol", positionSymbol, dc);
		addLike("higherPosition.name", higherPositionName, dc);
		addLike("organizationalUnit.name", ouName, dc);

		dc.createAlias("higherPosition", "higherPosition", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("organizationalUnit", "organizationalUnit", JoinType.LEFT_OUTER_JOIN);
		dc.setFetchMode("higherPosition", FetchMode.JOIN);
		dc.setFetchMode("organizationalUnit", FetchMode.JOIN);
		// user is fetched without an alias, because the search does not filter on it.
		dc.setFetchMode("user", FetchMode.JOIN);

		CountedResult<Position> result = getCountedResult(dc, sorter, start, limit);
		// Roles are loaded after paging, one initialization per position. This keeps the
		// collection out of the paged query, so start and limit still count positions rather than
		// joined rows.
		for (Position position : result.getData()) {
			Hibernate.initialize(position.getRoles());
		}
		return result;
	}

	@Override
	public List<String> getUserSuperiors(String userName) {
		List<String> superiors = new ArrayList<String>();
		// The higher position is fetched with each position so that the loop can read it and its
		// user.
		for (Position position : findByUserName(userName, "higherPosition")) {
			Position higher = position.getHigherPosition();
			// The contains check keeps the names unique in first-seen order. For example, two of
			// the user's positions that both report to a position held by "boss" give ["boss"]
			// once. Higher positions that are vacant are skipped.
			if (higher != null && higher.getUser() != null && !superiors.contains(higher.getUser().getUserName())) {
				superiors.add(higher.getUser().getUserName());
			}
		}
		return superiors;
	}

}
