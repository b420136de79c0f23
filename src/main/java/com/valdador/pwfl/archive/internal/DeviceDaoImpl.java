package com.valdador.pwfl.archive.internal;

import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.DeviceDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * {@link DeviceDao} over the current Hibernate session.
 */
@Repository
public class DeviceDaoImpl extends HibernateEditableDao<Device, Long> implements DeviceDao {
}
