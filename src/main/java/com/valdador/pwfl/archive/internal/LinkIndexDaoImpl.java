package com.valdador.pwfl.archive.internal;

import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkIndexDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * {@link LinkIndexDao} over the current Hibernate session.
 */
@Repository
public class LinkIndexDaoImpl extends HibernateEditableDao<LinkIndex, Long> implements LinkIndexDao {
}
