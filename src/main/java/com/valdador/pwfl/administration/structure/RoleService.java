package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.search.SortDirection;

import java.util.List;

/**
 * Process roles and their assignment to positions. Roles are taken from the participants of the
 * loaded process packages. The program's implementation is {@code RoleServiceImpl}
 * (bean "roleService").
 */
public interface RoleService {

	void addRole(Long positionId, Long roleId);

	void addRoles(Long positionId, List<Long> roleIds);

	boolean doesUserHasRole(String userName, Long roleId);

	void detachRole(Long positionId, Long roleId);

	void detachRole(String userName, Long roleId);

	void detachAllRoles(Long positionId);

	Role getRole(String packageId, String processDefId, String roleId);

	Role getRole(Long roleId);

	/** Stores a role for every non-system participant of the package that has none yet. */
	void syncRolesWithPackage(String packageId);

	void deleteRolesFromPackage(String packageId);

	void syncAllRoles();

	/** The roles of the position, ordered by the role property given. */
	List<Role> getRolesForPosition(Long positionId, String sortBy, SortDirection sortDirection);
}
