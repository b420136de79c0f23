package com.valdador.pwfl.archive.internal;

import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * {@link WfFileDao} over the current Hibernate session.
 */
@Repository
public class WfFileDaoImpl extends HibernateEditableDao<WfFile, Long> implements WfFileDao {
}
