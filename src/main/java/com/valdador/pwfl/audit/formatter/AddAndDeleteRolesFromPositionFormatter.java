/*
 * Resolves a position id and a role id to names through the structure and role services from
 * ServiceFactory, for the audit of a role added to or removed from a position. When a lookup
 * returns null, the raw id is recorded under the matching id key instead, so each side adds
 * exactly one entry. Service failures are logged and give an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j 
public class AddAndDeleteRolesFromPositionFormatter extends Formatter{

	private final String positionIdKey = "positionId";
	private final String roleIdKey = "roleId";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			final String positionId = params.get(positionIdKey);
			final String roleId = params.get(roleIdKey);
			
			LinkedHashMap<String, String> formatedParams = new LinkedHashMap<>();
			
			StructureService positionService = ServiceFactory.getStructureService();
			RoleService roleService = ServiceFactory.getRoleService();
			
			// Both ids are parsed and looked up before anything is stored, so a null or
			// non-numeric role id throws NumberFormatException and discards the position name too.
			Position position = positionService.getPosition(Long.valueOf(positionId), new String[]{});
			Role role = roleService.getRole(Long.valueOf(roleId));
			// For example, position 7 not found and role 3 found gives POSITION_ID=7 followed by
			// ROLE_NAME with the role's name.
			if(position!=null)
				formatedParams.put(AuditParamsNames.POSITION_NAME.toString(), position.getName());
			else 
				formatedParams.put(AuditParamsNames.POSITION_ID.toString(), positionId);
			if(role!=null)
				formatedParams.put(AuditParamsNames.ROLE_NAME.toString(), role.getRoleName());
			else 
				formatedParams.put(AuditParamsNames.ROLE_ID.toString(), roleId);
				
			return formatedParams;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<>();
	}

}
