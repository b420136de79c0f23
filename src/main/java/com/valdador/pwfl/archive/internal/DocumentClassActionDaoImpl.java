package com.valdador.pwfl.archive.internal;

import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassActionDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * {@link DocumentClassActionDao} over the current Hibernate session.
 */
@Repository
public class DocumentClassActionDaoImpl extends HibernateEditableDao<DocumentClassAction, Long> implements DocumentClassActionDao {
}
