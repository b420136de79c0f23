/*
 * Translates the raw parameters of a user mapping audit event into an ordered map of nine entries
 * keyed by the names of AuditParamsNames constants. Each value is copied unchanged from the input,
 * so absent input keys produce entries with null values. The insertion order of the LinkedHashMap
 * fixes the order in which the entries are later read.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MappingFormatter extends Formatter {
    /**
     * Input keys as they appear in the raw audit map; a key that does not match reads as null
     * instead of raising an error.
     */
    private final String usernameKey = "userName";
    private final String firstNameKey = "firstName";
    private final String lastNameKey = "lastName";
    private final String groupKey = "group";
    private final String positionNameKey = "positionName";
    private final String positionSymbolKey = "positionSymbol";
    private final String organizationalUnitNameKey = "organizationalUnitName";
    private final String organizationalUnitSymbolKey = "organizationalUnitSymbol";
    private final String roleIdKey = "roleId";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String username = map.get(usernameKey);
            String firstName = map.get(firstNameKey);
            String lastName = map.get(lastNameKey);
            String group = map.get(groupKey);
            String positionName = map.get(positionNameKey);
            String positionSymbol = map.get(positionSymbolKey);
            String organizationalUnitName = map.get(organizationalUnitNameKey);
            String organizationalUnitSymbol = map.get(organizationalUnitSymbolKey);
            String roleId = map.get(roleIdKey);
            // Entries are inserted unconditionally, unlike formatters that skip blank values, so a
            // run without an exception always returns nine keys; roleId is stored under the
            // ROLE_NAME key as it is.
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            formattedMap.put(AuditParamsNames.USERNAME.name(), username);
            formattedMap.put(AuditParamsNames.USERFIRSTNAME.name(), firstName);
            formattedMap.put(AuditParamsNames.USERLASTNAME.name(), lastName);
            formattedMap.put(AuditParamsNames.USERGROUPNAME.name(), group);
            formattedMap.put(AuditParamsNames.POSITION_NAME.name(), positionName);
            formattedMap.put(AuditParamsNames.POSITIONSYMBOL.name(), positionSymbol);
            formattedMap.put(AuditParamsNames.ORGUNITNAME.name(), organizationalUnitName);
            formattedMap.put(AuditParamsNames.ORGUNITSYMBOL.name(), organizationalUnitSymbol);
            formattedMap.put(AuditParamsNames.ROLE_NAME.name(), roleId);
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
