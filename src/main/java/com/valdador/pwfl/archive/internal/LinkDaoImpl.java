package com.valdador.pwfl.archive.internal;

import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * {@link LinkDao} over the current Hibernate session.
 */
@Repository
public class LinkDaoImpl extends HibernateEditableDao<Link, Long> implements LinkDao {
}
