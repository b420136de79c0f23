package com.valdador.pwfl.archive.internal;

import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * {@link DocumentProtectionDao} over the current Hibernate session.
 */
@Repository
public class DocumentProtectionDaoImpl extends HibernateEditableDao<DocumentProtection, Long> implements DocumentProtectionDao {
}
