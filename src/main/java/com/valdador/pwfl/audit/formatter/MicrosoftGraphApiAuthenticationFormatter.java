/*
 * Builds the audit display map for a Microsoft Graph API authentication configuration from its raw
 * id and name. Only non-blank values become entries, so the result holds zero, one or two keys.
 * The name passes through the inherited getCustomName helper while the id is kept verbatim, and
 * any exception yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class MicrosoftGraphApiAuthenticationFormatter extends Formatter {
    private final String idKey = "id";
    private final String nameKey = "name";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String id = map.get(idKey);
            String name = map.get(nameKey);
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            if (StringUtils.isNotBlank(id)) {
                formattedMap.put(AuditParamsNames.CONFIGURATION_ID.name(), id);
            }
            if (StringUtils.isNotBlank(name)) {
                formattedMap.put(AuditParamsNames.CONFIGURATION_NAME.name(), getCustomName(name));
            }
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
