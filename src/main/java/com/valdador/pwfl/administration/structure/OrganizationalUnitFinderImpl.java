/*
 * Looks up organizational units for the administration layer. Simple lookups go through the
 * injected DAO, and user-based lookups use a native SQL query that maps the user to unit ids.
 * Subtree lookups walk the subOus relation recursively, sharing one visited-id list across a
 * single walk. The paged search builds a criteria with optional like filters on the unit and on
 * its joined parent unit and director position.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.support.BaseDao;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.SharkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.FetchMode;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("organizationalUnitFinder")
@Transactional
public class OrganizationalUnitFinderImpl extends BaseFinderImpl<OrganizationalUnit, Long, OrganizationalUnitDao>
		implements OrganizationalUnitFinder {

	/**
	 * Used only by findByUserName to run its native SQL.
	 */
	@Autowired
	private QueryExecutor qe;

	@Autowired
	public void setDao(OrganizationalUnitDao dao) {
		this.dao = dao;
	}

	@Override
	public List<OrganizationalUnit> findByName(String ouName, String... joins) {
		return dao.findByProperty("name", ouName, null, null, joins);
	}

	@Override
	public OrganizationalUnit findBySymbol(String symbol, String... joins) {
		return dao.findOneByProperty("symbol", symbol, joins);
	}

	@Override
	public List<OrganizationalUnit> getSubOrganizationalUnits(Long ouId) {
		return getSubOrganizationalUnits(ouId, new ArrayList<Long>());
	}

	/**
	 * excludedOusId is shared by the whole recursive walk, so a unit expanded once is never
	 * expanded again. For a cycle A→B→A, the call on A adds A, then recurses into B and adds B,
	 * and B's child A is skipped, so the result is {B}.
	 */
	private List<OrganizationalUnit> getSubOrganizationalUnits(Long ouId, List<Long> excludedOusId) {
		OrganizationalUnit baseOu = get(ouId, "subOus");
		// A leaf returns before being added to the excluded list, which is harmless because it has
		// no children to revisit.
		if (baseOu.getSubOus().isEmpty()) {
			return new ArrayList<OrganizationalUnit>();
		}
		// The id is recorded before the children are visited, so a child that links back to this
		// unit is skipped rather than recursing without end.
		excludedOusId.add(ouId);
		// The set removes units reached through more than one path, and the list built from it
		// follows the set's iteration order.
		Set<OrganizationalUnit> subOus = new HashSet<OrganizationalUnit>();
		for (OrganizationalUnit ou : baseOu.getSubOus()) {
			if (!excludedOusId.contains(ou.getId())) {
				subOus.add(ou);
				List<OrganizationalUnit> subSubOus = getSubOrganizationalUnits(ou.getId(), excludedOusId);
				subOus.addAll(subSubOus);
			}
		}
		List<OrganizationalUnit> result = new ArrayList<>();
		result.addAll(subOus);
		return result;
	}

	@Override
	public List<OrganizationalUnit> findByUserName(String userName, String... joins) throws UserNotFoundException {
		StringBuilder sb = new StringBuilder();
		// The native query returns only distinct unit ids. The usertable join column comes from
		// SharkUtils, and the login is matched against ut.userid.
		sb.append("select distinct ou.id as id from usertable ut ");
		sb.append(" join pm_positions p on p.userid=ut." + SharkUtils.getSharkIdColumn() + " ");
		sb.append(" join pm_organizationalunits ou on ou.id=p.organizationalunitid ");
		sb.append(" where ut.userid=:userName ");
		SQLQuery sql = qe.createSQLQuery(sb.toString());
		sql.setParameter("userName", userName);
		sql.addScalar("id", StandardBasicTypes.LONG);
		List<Long> ids = sql.list();
		DetachedCriteria dc = DetachedCriteria.forClass(OrganizationalUnit.class);
		// Requested fetch joins are applied only when ids were found. Otherwise an immutable empty
		// list is returned without a second query.
		if (!ids.isEmpty()) {
			dc.add(Restrictions.in("id", ids));
			for (String join : joins) {
				dc.setFetchMode(join, FetchMode.JOIN);
			}
			return findByCriteria(dc);
		} else
			return Collections.emptyList();
	}

	@Override
	public List<OrganizationalUnit> getSubOrganizationalUnitsForUser(String userId) throws UserNotFoundException {
		// Starts from the units where the user holds a position, then adds each one's full
		// subtree.
		List<OrganizationalUnit> userOus = findByUserName(userId);
		Set<OrganizationalUnit> subOus = new HashSet<>();
		for (OrganizationalUnit ou : userOus) {
			subOus.addAll(getSubOrganizationalUnits(ou.getId()));
		}
		subOus.addAll(userOus);
		// The list from findByUserName is reused to hold the union, so the user's own units and
		// their descendants appear once each, in set order.
		userOus.clear();
		userOus.addAll(subOus);
		return userOus;
	}

	@Override
	public CountedResult<OrganizationalUnit> find(String ouName, String ouSymbol, String higherOuName,
			String directorPositionName, Integer start, Integer limit, Sorter sorter) {

		DetachedCriteria dc = DetachedCriteria.forClass(OrganizationalUnit.class);
		addLike("name", ouName, dc);
		addLike("symbol", ouSymbol, dc);
		addLike("higherOrganizationalUnit.name", higherOuName, dc);
		addLike("directorPosition.name", directorPositionName, dc);

		// The alias names match the dotted paths used in the like filters above. The left outer
		// joins keep units that have no higher unit or no director position.
		dc.createAlias("higherOrganizationalUnit", "higherOrganizationalUnit", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("directorPosition", "directorPosition", JoinType.LEFT_OUTER_JOIN);

		dc.setFetchMode("higherOrganizationalUnit", FetchMode.JOIN);
		dc.setFetchMode("directorPosition", FetchMode.JOIN);
		return getCountedResult(dc, sorter, start, limit);
	}
}
