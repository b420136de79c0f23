package com.valdador.pwfl.administration.structure.role;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects roles for a user search: any of the role ids, within the package and the process
 * definition, each only when given. A user matches one filter when a role of one of the user's
 * positions meets all of its given parts.
 */
public class RoleFilter {

	private List<String> roleIds = new ArrayList<String>();
	private String packageId;
	private String processDefId;

	public List<String> getRoleIds() {
		return roleIds;
	}

	public void setRoleIds(List<String> roleIds) {
		this.roleIds = roleIds;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(String processDefId) {
		this.processDefId = processDefId;
	}
}
