/*
 * Hibernate-backed user DAO; the only thing it adds to the inherited editable DAO is merge.
 */
package com.valdador.pwfl.administration.user.internal;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * {@link UserDao} over the current Hibernate session.
 */
@Repository
public class UserDaoImpl extends HibernateEditableDao<User, Long> implements UserDao {

	@Override
	public User merge(User user) {
		// Session.merge copies the given user's state onto the persistent instance and returns
		// that instance, so callers must keep the returned object.
		return (User) getSession().merge(user);
	}
}
