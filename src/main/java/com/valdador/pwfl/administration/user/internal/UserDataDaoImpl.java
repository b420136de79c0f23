/*
 * Reads the per-user name/value rows by user name through HQL on the current session, either one
 * setting or all of them. It also removes all of a user's rows.
 */
package com.valdador.pwfl.administration.user.internal;

import com.valdador.pwfl.administration.user.UserData;
import com.valdador.pwfl.administration.user.UserDataDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * {@link UserDataDao} over the current Hibernate session.
 */
@Repository
public class UserDataDaoImpl extends HibernateEditableDao<UserData, Long> implements UserDataDao {

	@Override
	public UserData get(String username, String settingName) {
		// uniqueResult gives null when no row matches and throws when more than one does, so a
		// user may hold only one row per field name.
		return (UserData) getSession()
				.createQuery("from UserData d where d.user.userName = :username and d.fieldName = :name")
				.setParameter("username", username).setParameter("name", settingName).uniqueResult();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<UserData> get(String username) {
		return getSession().createQuery("from UserData d where d.user.userName = :username")
				.setParameter("username", username).list();
	}

	@Override
	public void delete(String username) {
		// Deletes row by row through the inherited delete. Each entity is loaded first by
		// get(username).
		for (UserData data : get(username)) {
			delete(data);
		}
	}
}
