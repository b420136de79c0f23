/*
 * Builds the audit display map for a proxy application from its raw id, name, default
 * configuration and URL. Only non-blank inputs produce entries. The id is kept verbatim while the
 * other three, URL included, pass through the inherited getCustomName. Entries come in the order
 * id, name, configuration, URL, and any exception is logged and replaced by an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class PlusProxyApplicationFormatter extends Formatter {
    private final String idKey = "id";
    private final String nameKey = "name";
    private final String defaultConfigurationKey = "defaultConfiguration";
    private final String urlKey = "url";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String id = map.get(idKey);
            String name = map.get(nameKey);
            String defaultConfiguration = map.get(defaultConfigurationKey);
            String url = map.get(urlKey);
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            if (StringUtils.isNotBlank(id)) {
                formattedMap.put(AuditParamsNames.APPLICATION_ID.name(), id);
            }
            if (StringUtils.isNotBlank(name)) {
                formattedMap.put(AuditParamsNames.APPLICATION_NAME.name(), getCustomName(name));
            }
            if (StringUtils.isNotBlank(defaultConfiguration)) {
                formattedMap.put(AuditParamsNames.APPLICATION_DEFAULT_CONFIGURATION.name(), getCustomName(defaultConfiguration));
            }
            // A URL made only of whitespace is skipped like a missing one, so APPLICATION_URL
            // appears only when there is real text.
            if (StringUtils.isNotBlank(url)) {
                formattedMap.put(AuditParamsNames.APPLICATION_URL.name(), getCustomName(url));
            }
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
