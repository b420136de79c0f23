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
 * Substitutions as the delegation screens store them (UserDelegationsTable: sUser is substituted by
 * sDelegatedUser for process sProcesId, "*" for all, while sActive is TRUE and between lStartDate and
 * lFinishDate, 0 meaning open; top-level rows have ParentId 0).
 */
@Service
public class SubstitutionServiceImpl implements SubstitutionService {

	private static final Logger log = Logger.getLogger(SubstitutionServiceImpl.class);

	@Autowired
	private UserFinder userFinder;

	@Override
	@Transactional(readOnly = true)
	public List<User> getSubstituteUsersForProcessType(String userName, String processDefId) {
		StringBuilder hql = new StringBuilder(
				"select z.sDelegatedUser from UserDelegationsTable as z where z.ParentId = 0 and z.sUser = :userName"
						+ " and upper(z.sActive) = 'TRUE'"
						+ " and (z.lStartDate <= :now or z.lStartDate = 0) and (z.lFinishDate >= :now or z.lFinishDate = 0)");
		if (processDefId != null) {
			hql.append(" and (z.sProcesId = :processDefId or z.sProcesId = '*')");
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
		for (String name : new LinkedHashSet<String>(names)) {
			if (name == null || name.equals(userName)) {
				continue;
			}
			User user = userFinder.findByUserName(name);
			if (user != null) {
				substitutes.add(user);
			} else {
				log.warn("Substitute " + name + " of " + userName + " does not exist");
			}
		}
		return substitutes;
	}

	@Override
	@Transactional
	public void transferSubstitute(String fromUserName, String toUserName) {
		Query delete = HibernateUtil.getSession().createQuery(
				"delete from UserDelegationsTable where sDelegatedUser = :fromUser and sUser = :toUser");
		delete.setParameter("fromUser", fromUserName);
		delete.setParameter("toUser", toUserName);
		int removed = delete.executeUpdate();
		Query update = HibernateUtil.getSession().createQuery(
				"update UserDelegationsTable set sDelegatedUser = :toUser where sDelegatedUser = :fromUser");
		update.setParameter("fromUser", fromUserName);
		update.setParameter("toUser", toUserName);
		int moved = update.executeUpdate();
		log.debug("Substitutions of " + fromUserName + " moved to " + toUserName + ": " + moved + ", removed: " + removed);
	}
}
