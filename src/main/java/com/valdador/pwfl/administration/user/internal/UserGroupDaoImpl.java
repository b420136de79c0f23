package com.valdador.pwfl.administration.user.internal;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * {@link UserGroupDao} over the current Hibernate session.
 */
@Repository
public class UserGroupDaoImpl extends HibernateEditableDao<UserGroup, Long> implements UserGroupDao {
}
