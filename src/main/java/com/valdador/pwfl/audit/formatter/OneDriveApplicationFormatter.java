/*
 * Turns the raw parameters of a OneDrive application audit event into an ordered display map. Each
 * of the five inputs becomes an entry only when it is non-blank, so missing inputs produce no
 * entry instead of a null-valued one. The id is copied verbatim, while the name, default
 * configuration, authentication id and directory name pass through the inherited getCustomName
 * before storing. Exceptions, including one from a null input map, are logged and replaced by an
 * empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class OneDriveApplicationFormatter extends Formatter {
    private final String idKey = "id";
    private final String nameKey = "name";
    private final String defaultConfigurationKey = "defaultConfiguration";
    private final String authenticationIdKey = "authenticationId";
    private final String directoryNameKey = "directoryName";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String id = map.get(idKey);
            String name = map.get(nameKey);
            String defaultConfiguration = map.get(defaultConfigurationKey);
            String authenticationId = map.get(authenticationIdKey);
            String directoryName = map.get(directoryNameKey);
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            // StringUtils.isNotBlank rejects null, empty and whitespace-only values, so an id of "
            // " adds no APPLICATION_ID entry.
            if (StringUtils.isNotBlank(id)) {
                formattedMap.put(AuditParamsNames.APPLICATION_ID.name(), id);
            }
            if (StringUtils.isNotBlank(name)) {
                formattedMap.put(AuditParamsNames.APPLICATION_NAME.name(), getCustomName(name));
            }
            if (StringUtils.isNotBlank(defaultConfiguration)) {
                formattedMap.put(AuditParamsNames.APPLICATION_DEFAULT_CONFIGURATION.name(), getCustomName(defaultConfiguration));
            }
            if (StringUtils.isNotBlank(authenticationId)) {
                formattedMap.put(AuditParamsNames.MICROSOFT_GRAPH_API_AUTHENTICATION.name(), getCustomName(authenticationId));
            }
            if (StringUtils.isNotBlank(directoryName)) {
                formattedMap.put(AuditParamsNames.ONE_DRIVE_DIRECTORY_NAME.name(), getCustomName(directoryName));
            }
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
