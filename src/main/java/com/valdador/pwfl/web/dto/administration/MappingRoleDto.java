package com.valdador.pwfl.web.dto.administration;

import com.valdador.pwfl.administration.structure.Role;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A role held through one of the user's positions, as the user mapping shows it. Two entries are the
 * same role when package, process and role id agree, so a role held through several positions shows
 * once.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(of = {"packageId", "processDefId", "roleId"})
public class MappingRoleDto {
	private String packageId;
	private String processDefId;
	private String roleId;
	private String roleName;

	public static MappingRoleDto from(Role role) {
		return new MappingRoleDto(role.getPackageId(), role.getProcessDefId(), role.getRoleId(), role.getRoleName());
	}
}
