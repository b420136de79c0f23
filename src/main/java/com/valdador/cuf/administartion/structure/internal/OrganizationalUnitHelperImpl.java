/*
 * Answers the organizational-unit queries with HQL on the session HibernateUtil.getSession()
 * returns, as a Spring service in a read-only transaction; it only reads, sorting symbols or unit
 * names.
 */
package com.valdador.cuf.administartion.structure.internal;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.cuf.administartion.structure.OrganizationalUnitHelper;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class OrganizationalUnitHelperImpl implements OrganizationalUnitHelper {

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getAllOuSymbols() {
		return HibernateUtil.getSession().createQuery("select ou.symbol from OrganizationalUnit ou order by ou.symbol")
				.list();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<OrganizationalUnit> findByRoleId(Long roleId) {
		// Distinct keeps a unit once when several of its positions, or several of their roles,
		// carry the role id.
		return HibernateUtil.getSession()
				.createQuery("select distinct ou from OrganizationalUnit ou join ou.positions p join p.roles r"
						+ " where r.id = :roleId order by ou.name")
				.setParameter("roleId", roleId).list();
	}
}
