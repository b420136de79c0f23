/*
 * Looks up users through the organizational structure with HQL on the session
 * HibernateUtil.getSession() returns, in a read-only Spring transaction; findSuperiors climbs one
 * level from each of the user's positions.
 */
package com.valdador.cuf.administartion.user.internal;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.cuf.administartion.user.UserHelper;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.User;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class UserHelperImpl implements UserHelper {

	@SuppressWarnings("unchecked")
	@Override
	public List<User> findSuperiors(String userName) {
		// Every position the user holds; an unknown name finds none, so the result is then empty.
		List<Position> positions = HibernateUtil.getSession()
				.createQuery("select p from Position p where p.user.userName = :userName")
				.setParameter("userName", userName).list();
		// Keeps superiors in the order first found and adds an equal User only once.
		Set<User> superiors = new LinkedHashSet<User>();
		for (Position position : positions) {
			Position superior = position.getHigherPosition();
			if (superior == null) {
				OrganizationalUnit unit = position.getOrganizationalUnit();
				Position director = unit == null ? null : unit.getDirectorPosition();
				// Comparing ids keeps a director's own position from being its superior: position
				// 7, its unit's director, gets none.
				if (director != null && !director.getId().equals(position.getId())) {
					superior = director;
				}
			}
			User holder = superior == null ? null : superior.getUser();
			if (holder != null && !userName.equals(holder.getUserName())) {
				superiors.add(holder);
			}
		}
		return new ArrayList<User>(superiors);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getUsersInOusWithRoles(List<Long> ouIds, List<String> roleIds) {
		// A null or empty list returns no names without querying, as its in clause would have no
		// values to bind.
		if (ouIds == null || ouIds.isEmpty() || roleIds == null || roleIds.isEmpty()) {
			return new ArrayList<String>();
		}
		return HibernateUtil.getSession()
				.createQuery("select distinct p.user.userName from Position p join p.roles r"
						+ " where p.organizationalUnit.id in (:ouIds) and r.roleId in (:roleIds) and p.user is not null")
				.setParameterList("ouIds", ouIds).setParameterList("roleIds", roleIds).list();
	}
}
