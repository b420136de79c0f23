package com.valdador.cuf.administartion.structure;

import com.valdador.cuf.io.office.model.CellValue;
import com.valdador.pwfl.administration.structure.Role;

/**
 * Finds roles by their full id "packageId:processDefId:roleId" (process role) or
 * "packageId:roleId" (package role).
 */
public interface RoleHelper {

	Role getRole(String roleId);

	/** As getRole(roleId); a wrong id is reported with the sheet and cell it was read from. */
	Role getRole(String roleId, CellValue<String> cell);
}
