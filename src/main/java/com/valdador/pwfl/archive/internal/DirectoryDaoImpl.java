package com.valdador.pwfl.archive.internal;

import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DirectoryDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * {@link DirectoryDao} over the current Hibernate session.
 */
@Repository
public class DirectoryDaoImpl extends HibernateEditableDao<Directory, Long> implements DirectoryDao {
}
