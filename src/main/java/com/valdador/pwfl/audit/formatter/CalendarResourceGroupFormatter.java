/*
 * Produces audit entries for a calendar resource group: id, name and parent group id. Each is
 * included only when non-blank, and each passes through formatTextValueChange. Exceptions are
 * logged and return an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CalendarResourceGroupFormatter extends Formatter {

    private final String idKey = "id";
    private final String nameKey = "name";
    private final String parentResourceGroupIdKey = "parentResourceGroupId";

    /**
     * Output order is id, name, parent id. The id entry uses the same CALENDAR_RESOURCE_GROUP_ID
     * key that the resource formatter uses for a resource's group.
     */
    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> params) {
        try {
            String id = params.get(idKey);
            String name = params.get(nameKey);
            String parentResourceGroupId = params.get(parentResourceGroupIdKey);

            LinkedHashMap<String, String> formattedParams = new LinkedHashMap<>();
            if (isNotBlank(id)) {
                formattedParams.put(AuditParamsNames.CALENDAR_RESOURCE_GROUP_ID.name(), formatTextValueChange(id));
            }
            if (isNotBlank(name)) {
                formattedParams.put(AuditParamsNames.CALENDAR_RESOURCE_GROUP_NAME.name(), formatTextValueChange(name));
            }
            // When the parent id is null or blank, the entry is left out rather than written
            // empty.
            if (isNotBlank(parentResourceGroupId)) {
                formattedParams.put(AuditParamsNames.CALENDAR_RESOURCE_GROUP_PARENT_RESOURCE_GROUP_ID.name(), formatTextValueChange(parentResourceGroupId));
            }
            return formattedParams;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
