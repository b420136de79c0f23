package com.valdador.pwfl.administration.user.internal;

import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * {@link DomainDao} over the current Hibernate session.
 */
@Repository
public class DomainDaoImpl extends HibernateEditableDao<Domain, Long> implements DomainDao {
}
