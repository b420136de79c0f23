/*
 * Finds one role by package, process definition and role id with a Hibernate criteria query; every
 * other read and write comes from the inherited editable DAO base.
 */
package com.valdador.pwfl.administration.structure.internal;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleDao;
import com.valdador.pwfl.support.HibernateEditableDao;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

/**
 * {@link RoleDao} over the current Hibernate session.
 */
@Repository
public class RoleDaoImpl extends HibernateEditableDao<Role, Long> implements RoleDao {

	@Override
	public Role getRole(String packageId, String processDefId, String roleId) {
		// eqOrIsNull lets a null processDefId match rows with no process id, so package-level
		// roles are found; uniqueResult gives null when no row matches and throws when several do.
		return (Role) createCriteria().add(Restrictions.eq("packageId", packageId))
				.add(Restrictions.eqOrIsNull("processDefId", processDefId)).add(Restrictions.eq("roleId", roleId))
				.uniqueResult();
	}
}
