/*
 * Handles updates to a basic-authentication configuration with the same keys and blank filtering
 * as the add case. Name and username pass through formatTextValueChange, while the id is stored as
 * given. Blank values, null included, produce no entry; exceptions are logged and return an empty
 * map.
 */
package com.valdador.pwfl.audit.formatter;

import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BasicAuthenticationConfigurationUpdateFormatter extends Formatter {

    private final String idKey = "id";
    private final String nameKey = "name";
    private final String usernameKey = "username";

    /**
     * Output order is id, name, username. If only a name is supplied, the result holds a single
     * CONFIGURATION_NAME entry.
     */
    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> params) {
        try {
            String id = params.get(idKey);
            String name = params.get(nameKey);
            String username = params.get(usernameKey);

            LinkedHashMap<String, String> formattedParams = new LinkedHashMap<>();
            if (isNotBlank(id)) {
                formattedParams.put(AuditParamsNames.CONFIGURATION_ID.name(), id);
            }
            if (isNotBlank(name)) {
                formattedParams.put(AuditParamsNames.CONFIGURATION_NAME.name(), formatTextValueChange(name));
            }
            if (isNotBlank(username)) {
                formattedParams.put(AuditParamsNames.USERNAME.name(), formatTextValueChange(username));
            }
            return formattedParams;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
