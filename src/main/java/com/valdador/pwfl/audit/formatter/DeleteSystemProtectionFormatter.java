/*
 * Formats an audit event that names a user or group and a system module. It shows the user's real
 * name from AuditTools, the group flag as a translated message, and the module id when one is
 * present. Any exception is logged and gives an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DeleteSystemProtectionFormatter extends Formatter {

    public static Logger log = Logger.getLogger(DeleteSystemProtectionFormatter.class);

    private final String userIdKey = "userId";
    private final String isGroupKey = "isGroup";
    private final String moduleIdKey = "moduleId";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> eventParams) {
        LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
        try {

            String userId = eventParams.get(userIdKey);
            String isGroup = eventParams.get(isGroupKey);
            String moduleId = eventParams.get(moduleIdKey);

            // A null or blank flag becomes "FALSE", so the key AUDIT_PARAM_VALUE_FALSE is used.
            if (StringUtils.isBlank(isGroup)) {
                isGroup = "FALSE";
            }

            linkedHashMap.put(AuditParamsNames.USER_NAME.toString(), AuditTools.getUserRealName(userId));
            linkedHashMap.put(AuditParamsNames.IS_GROUP.toString(), MessageHelper.getOptionalMessage("AUDIT_PARAM_VALUE_".concat(isGroup.toUpperCase())));
            // The module id is not resolved and is shown as is under the module-name key. The
            // entry is left out when the id is blank, so the map holds two or three entries.
            if (StringUtils.isNotBlank(moduleId)) {
                linkedHashMap.put(AuditParamsNames.SYSTEM_MODULE_NAME.toString(), moduleId);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<String, String>();
        }
        return linkedHashMap;
    }
}
