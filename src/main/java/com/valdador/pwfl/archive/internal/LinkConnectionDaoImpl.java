package com.valdador.pwfl.archive.internal;

import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkConnectionDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * {@link LinkConnectionDao} over the current Hibernate session.
 */
@Repository
public class LinkConnectionDaoImpl extends HibernateEditableDao<LinkConnection, Long> implements LinkConnectionDao {
}
