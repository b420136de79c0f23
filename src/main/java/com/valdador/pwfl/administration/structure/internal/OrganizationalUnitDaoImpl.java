package com.valdador.pwfl.administration.structure.internal;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * {@link OrganizationalUnitDao} over the current Hibernate session.
 */
@Repository
public class OrganizationalUnitDaoImpl extends HibernateEditableDao<OrganizationalUnit, Long> implements OrganizationalUnitDao {
}
