/*
 * Formats an audit event that links a role and a position. Each id is looked up through its
 * service from ServiceFactory and shown by name when found or by raw id when not, with the
 * position listed before the role. Both ids are parsed with Long.valueOf before any entry is put.
 * A null or non-numeric value in either one is logged and empties the whole result.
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

public class DeleteRoleFromPositionFormatter extends Formatter{
	
    public static Logger log = Logger.getLogger(DeleteRoleFromPositionFormatter.class);
    
    private final String positionIdKey = "positionId";
    private final String roleIdKey = "roleId";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> eventParams) {
        LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
        try{
            String positionId = eventParams.get(positionIdKey);
            String roleId = eventParams.get(roleIdKey);

            StructureService positionService = ServiceFactory.getStructureService();
            RoleService roleService = ServiceFactory.getRoleService();

            // Both lookups finish before the first put, so a failure in either leaves no entries
            // behind.
            Position position = positionService.getPosition(Long.valueOf(positionId));
            Role role = roleService.getRole(Long.valueOf(roleId));

            // Each side falls back on its own. For example, a missing position with a found role
            // gives POSITION_ID followed by ROLE_NAME.
            if(position != null) {
            	linkedHashMap.put(AuditParamsNames.POSITION_NAME.toString(), position.getName());
            }
            else {
            	linkedHashMap.put(AuditParamsNames.POSITION_ID.toString(), positionId);
            }
            if(role != null) {
            	linkedHashMap.put(AuditParamsNames.ROLE_NAME.toString(), role.getRoleName());
            }
            else {
            	linkedHashMap.put(AuditParamsNames.ROLE_ID.toString(), roleId);
            }
        }
        catch(Exception e){
            log.error(e.getMessage(), e);
            return new LinkedHashMap<String, String>();
        }
        return linkedHashMap;
    }
}
