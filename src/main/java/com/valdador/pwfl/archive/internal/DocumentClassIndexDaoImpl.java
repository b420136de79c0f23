package com.valdador.pwfl.archive.internal;

import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * {@link DocumentClassIndexDao} over the current Hibernate session.
 */
@Repository
public class DocumentClassIndexDaoImpl extends HibernateEditableDao<DocumentClassIndex, Long> implements DocumentClassIndexDao {
}
