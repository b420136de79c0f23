/*
 * Spring repository bean named licenseDao that gives License entities, keyed by Long, the editable
 * Hibernate data access of HibernateEditableDao.
 */
package com.valdador.pwfl.license.internal;

import com.valdador.pwfl.license.License;
import com.valdador.pwfl.license.LicenseDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository("licenseDao")
public class LicenseDaoImpl extends HibernateEditableDao<License, Long> implements LicenseDao {

}
