package com.talrarex.util;

import com.valdador.pwfl.administration.structure.Role;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of a role list to pick from: the role's id, name and where it is defined, with the
 * HTML link that picks it.
 */
@Getter
@Setter
public class RoleIdNameList {
	private Long id;
	private String roleId;
	private String roleName;
	private String packageId;
	private String processDefId;
	private String link;

	public static RoleIdNameList convertFromRole(Role role) {
		RoleIdNameList r = new RoleIdNameList();
		r.setId(role.getId());
		r.setRoleId(role.getRoleId());
		r.setRoleName(role.getRoleName());
		r.setPackageId(role.getPackageId());
		r.setProcessDefId(role.getProcessDefId());
		return r;
	}
}
