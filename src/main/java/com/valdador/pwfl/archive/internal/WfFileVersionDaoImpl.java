package com.valdador.pwfl.archive.internal;

import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.archive.WfFileVersionDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * {@link WfFileVersionDao} over the current Hibernate session.
 */
@Repository
public class WfFileVersionDaoImpl extends HibernateEditableDao<WfFileVersion, Long> implements WfFileVersionDao {
}
