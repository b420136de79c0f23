/*
 * Records a basic-authentication configuration as up to three audit entries: id, name and
 * username, in that order. Each value is copied unchanged. An entry is left out entirely when its
 * value is null, empty or whitespace only, so an input with none of the keys yields an empty map.
 * Exceptions are logged and also return an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BasicAuthenticationConfigurationFormatter extends Formatter {

    private final String idKey = "id";
    private final String nameKey = "name";
    private final String usernameKey = "username";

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
                formattedParams.put(AuditParamsNames.CONFIGURATION_NAME.name(), name);
            }
            if (isNotBlank(username)) {
                formattedParams.put(AuditParamsNames.USERNAME.name(), username);
            }
            return formattedParams;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
