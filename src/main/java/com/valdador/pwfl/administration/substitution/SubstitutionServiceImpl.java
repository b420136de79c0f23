/*
 * Reads and rewrites substitutions directly in the delegation table with HQL on the session that
 * HibernateUtil gives. getSubstituteUsersForProcessType picks a user's active top-level
 * delegations for the current moment, removes repeated names and the user himself, and turns each
 * name into a User through the UserFinder. transferSubstitute runs a delete and then an update in
 * one transaction.
 */
package com.valdador.pwfl.administration.substitution;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Substitutions as the delegation screens store them (UserDelegationsTable: SUser is substituted by
 * SDelegatedUser for process SProcesId, "*" for all, while SActive is TRUE and between LStartDate and
 * LFinishDate, 0 meaning open; top-level rows have ParentId 0).
 */
@Service
public class SubstitutionServiceImpl implements SubstitutionService {

	private static final Logger log = Logger.getLogger(SubstitutionServiceImpl.class);

	@Autowired
	private UserFinder userFinder;

	@Override
	@Transactional(readOnly = true)
	public List<User> getSubstituteUsersForProcessType(String userName, String processDefId) {
		// The dates are compared with the current time in epoch milliseconds, and a zero on either
		// side leaves that end open: start 0 and finish 0 match at any time.
		StringBuilder hql = new StringBuilder(
				"select z.SDelegatedUser from UserDelegationsTable as z where z.ParentId = 0 and z.SUser = :userName"
						+ " and upper(z.SActive) = 'TRUE'"
						+ " and (z.LStartDate <= :now or z.LStartDate = 0) and (z.LFinishDate >= :now or z.LFinishDate = 0)");
		// With no process id, no process filter is added, so delegations for every process type
		// come back.
		if (processDefId != null) {
			hql.append(" and (z.SProcesId = :processDefId or z.SProcesId = '*')");
		}
		Query query = HibernateUtil.getSession().createQuery(hql.toString());
		query.setParameter("userName", userName);
		query.setLong("now", System.currentTimeMillis());
		if (processDefId != null) {
			query.setParameter("processDefId", processDefId);
		}
		@SuppressWarnings("unchecked")
		List<String> names = query.list();
		List<User> substitutes = new ArrayList<User>();
		// The LinkedHashSet keeps the first occurrence of each name in query order, so a
		// substitute named in two rows is returned once.
		for (String name : new LinkedHashSet<String>(names)) {
			if (name == null || name.equals(userName)) {
				continue;
			}
			User user = userFinder.findByUserName(name);
			if (user != null) {
				substitutes.add(user);
			} else {
				// A name with no matching user is logged and left out instead of failing the whole
				// lookup.
				log.warn("Substitute " + name + " of " + userName + " does not exist");
			}
		}
		return substitutes;
	}

	@Override
	@Transactional
	public void transferSubstitute(String fromUserName, String toUserName) {
		Query delete = HibernateUtil.getSession().createQuery(
				"delete from UserDelegationsTable where SDelegatedUser = :fromUser and SUser = :toUser");
		delete.setParameter("fromUser", fromUserName);
		delete.setParameter("toUser", toUserName);
		// The delete has to run first. Once the update has run, those rows would hold toUserName
		// in both columns and would no longer match this condition.
		int removed = delete.executeUpdate();
		Query update = HibernateUtil.getSession().createQuery(
				"update UserDelegationsTable set SDelegatedUser = :toUser where SDelegatedUser = :fromUser");
		update.setParameter("fromUser", fromUserName);
		update.setParameter("toUser", toUserName);
		int moved = update.executeUpdate();
		log.debug("Substitutions of " + fromUserName + " moved to " + toUserName + ": " + moved + ", removed: " + removed);
	}
}
