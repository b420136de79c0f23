/*
 * Converts a raw audit parameter map describing a user's position change into an ordered display
 * map of two entries, keyed by AuditParamsNames constants. Missing input keys yield null values
 * rather than absent entries, and any exception during conversion is logged and turned into an
 * empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ManageUserPositionFormatter extends Formatter {
    private final String userIdKey = "userId";
    private final String positionNameKey = "positionName";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String userId = map.get(userIdKey);
            String positionName = map.get(positionNameKey);
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            formattedMap.put(AuditParamsNames.USERNAME.toString(), userId);
            formattedMap.put(AuditParamsNames.POSITIONNAME.toString(), positionName);
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
