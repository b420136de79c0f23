/*
 * Audits a change to a view protection by reusing the parent's createViewProtectionAuditParameters
 * for the base entries and then adding one PERMISSION_LEVEL entry. Both old and new levels go
 * through getPermissionLevelTranslation and are joined as "old > new", so translations A and B
 * give "A > B". Any exception is logged and replaced by an empty map, dropping the base entries
 * too.
 */
package com.valdador.pwfl.audit.formatter;

import static com.valdador.pwfl.audit.util.AuditParamsNames.PERMISSION_LEVEL;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ChangeViewProtectionFormatter extends AddViewProtectionFormatter {

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> parameters) {
		try {
			LinkedHashMap<String, String> auditParams = createViewProtectionAuditParameters(parameters);

			String permissionLevelParam = parameters.get("permissionLevel");
			String oldPermissionLevelParam = parameters.get("oldPermissionLevel");

			String permissionLevel = getPermissionLevelTranslation(permissionLevelParam);
			String oldPermissionLevel = getPermissionLevelTranslation(oldPermissionLevelParam);

			auditParams.put(PERMISSION_LEVEL.toString(), String.format("%s > %s", oldPermissionLevel, permissionLevel));

			return auditParams;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}

}
