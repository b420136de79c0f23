/*
 * Builds the audit display map for a calendar event invitation, which holds at most the invitation
 * id passed through the inherited formatTextValueChange. A missing or blank id gives an empty map,
 * and so does any Exception, which is also logged.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class UserCalendarEventInvitationFormatter extends Formatter {

    private final String idKey = "id";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String id = map.get(idKey);
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            if (StringUtils.isNotBlank(id)) {
                formattedMap.put(AuditParamsNames.CALENDAR_EVENT_INVITATION_ID.name(), formatTextValueChange(id));
            }
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
