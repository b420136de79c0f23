/*
 * Resolves the position and role ids of an audit entry into names through the structure and role
 * services. When a lookup returns null, the raw id is written under the matching ID label instead.
 * Any exception is logged and an empty map is returned.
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

import org.apache.log4j.Logger;

public class AddRoleToPositionFormatter extends Formatter {	
	public static Logger log = Logger.getLogger(AddRoleToPositionFormatter.class); 
	
	private final String positionIdKey 	= "positionId";
	private final String roleIdKey 		= "roleId";
	
	public LinkedHashMap<String,String> format(HashMap<String, String> data) {
		try{
			String positionId 	= data.get(positionIdKey);
			String roleId 	= data.get(roleIdKey);
			LinkedHashMap<String,String> formattedMap = new LinkedHashMap<String,String>();
			StructureService positionService = ServiceFactory.getStructureService();
			RoleService roleService = ServiceFactory.getRoleService();
			// Both ids are parsed and both lookups run before anything is added. A bad roleId
			// therefore also discards a resolved position, and the method returns an empty map.
			Position position 	= positionService.getPosition(Long.valueOf(positionId));
			Role role 	= roleService.getRole(Long.valueOf(roleId));
			if(position!=null){
				formattedMap.put(AuditParamsNames.POSITION_NAME.toString(), position.getName());
			}
			else{
				formattedMap.put(AuditParamsNames.POSITION_ID.toString(), positionId);
			}
			if(role!=null){
				formattedMap.put(AuditParamsNames.ROLE_NAME.toString(), role.getRoleName());
			}
			else{
				formattedMap.put(AuditParamsNames.ROLE_ID.toString(), roleId);
			}
			return formattedMap;
		}
		catch(Exception e){
			log.error(e.getMessage(), e);
		}
			return new LinkedHashMap<String, String>();	
	}	
}
