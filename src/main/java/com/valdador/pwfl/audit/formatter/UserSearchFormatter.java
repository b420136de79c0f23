/*
 * Maps the search criteria of a user search audit record to display labels. Unlike the calendar
 * formatters, it writes every label even when the value is missing and copies values as they are,
 * without formatTextValueChange. The active flag is replaced by one of two messages.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UserSearchFormatter extends Formatter {

    private final String usernameKey = "searchUserName";
    private final String firstNameKey = "searchUserFirstName";
    private final String lastNameKey = "searchUserLastName";
    private final String groupNameKey = "groupName";
    private final String positionKey = "searchUserPosition";
    private final String positionSymbolKey = "searchUserPositionSymbol";
    private final String emailKey = "searchUserEmail";
    private final String numberKey = "number";
    private final String activeKey = "active";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        // Any Exception thrown while building the map is logged and an empty map is returned.
        try {
            String username = map.get(usernameKey);
            String firstName = map.get(firstNameKey);
            String lastName = map.get(lastNameKey);
            String groupName = map.get(groupNameKey);
            String position = map.get(positionKey);
            String positionSymbol = map.get(positionSymbolKey);
            String email = map.get(emailKey);
            String number = map.get(numberKey);
            String active = map.get(activeKey);

            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            // put accepts null, so a criterion missing from the input still appears, with a null
            // value.
            formattedMap.put(AuditParamsNames.USERNAME.name(), username);
            formattedMap.put(AuditParamsNames.USERFIRSTNAME.name(), firstName);
            formattedMap.put(AuditParamsNames.USERLASTNAME.name(), lastName);
            formattedMap.put(AuditParamsNames.USERGROUPNAME.name(), groupName);
            formattedMap.put(AuditParamsNames.POSITION_NAME.name(), position);
            formattedMap.put(AuditParamsNames.POSITIONSYMBOL.name(), positionSymbol);
            formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_EMAIL.name(), email);
            formattedMap.put(AuditParamsNames.USERNUMBER.name(), number);
            // Boolean.parseBoolean is true only for "true", ignoring case, so a missing, blank or
            // other value selects the "Nie" message.
            formattedMap.put(AuditParamsNames.ACTIVE.name(), Boolean.parseBoolean(active) ? MessageHelper.getMessage("Tak") : MessageHelper.getMessage("Nie"));
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
