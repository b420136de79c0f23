/*
 * Turns the raw parameter map of a user calendar audit record into an ordered map of display
 * labels and values. Plain fields go through the inherited formatTextValueChange and blank ones
 * are skipped. calendarName is replaced by the calendar's translated name, looked up through a
 * UserCalendarService bean by the id field, with the stored name as the fallback. Any Exception
 * while building the map is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.calendar.user.api.UserCalendarService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class UserCalendarFormatter extends Formatter {

    private final String idKey = "id";
    private final String nameKey = "name";
    private final String colorKey = "color";
    private final String resourceGroupsIdsKey = "resourceGroupsIds";
    private final String newCalendarIdKey = "newCalendarId";
    private final String calendarNameKey = "calendarName";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String id = map.get(idKey);
            String name = map.get(nameKey);
            String color = map.get(colorKey);
            String resourceGroupsIds = map.get(resourceGroupsIdsKey);
            String newCalendarId = map.get(newCalendarIdKey);
            String calendarName = map.get(calendarNameKey);

            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            if (StringUtils.isNotBlank(id)) {
                formattedMap.put(AuditParamsNames.CALENDAR_ID.name(), formatTextValueChange(id));
            }
            if (StringUtils.isNotBlank(name)) {
                formattedMap.put(AuditParamsNames.CALENDAR_NAME.name(), formatTextValueChange(name));
            }
            if (StringUtils.isNotBlank(color)) {
                formattedMap.put(AuditParamsNames.CALENDAR_COLOR.name(), formatTextValueChange(color));
            }
            if (StringUtils.isNotBlank(resourceGroupsIds)) {
                formattedMap.put(AuditParamsNames.CALENDAR_RESOURCE_GROUPS.name(), formatTextValueChange(resourceGroupsIds));
            }
            if (StringUtils.isNotBlank(newCalendarId)) {
                formattedMap.put(AuditParamsNames.NEW_CALENDAR_ID.name(), formatTextValueChange(newCalendarId));
            }
            // calendarName is written under the same CALENDAR_NAME key as name. When both are
            // present it replaces that value but keeps the position name already had in the
            // LinkedHashMap.
            if (StringUtils.isNotBlank(calendarName)) {
                formattedMap.put(AuditParamsNames.CALENDAR_NAME.name(), getTranslatedCalendarName(id, calendarName));
            }
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }

    /**
     * Looks up the translation by the numeric calendar id. A null or non-numeric id makes
     * Long.valueOf throw, and that, a blank translation or any other Exception returns the stored
     * name.
     */
    private String getTranslatedCalendarName(String id, String calendarName) {
        try {
            UserCalendarService userCalendarService = SpringContext.getBean(UserCalendarService.class);
            String translatedCalendarName = userCalendarService.getCalendarTranslation(Long.valueOf(id), TranslatedFieldType.NAME);
            if (StringUtils.isNotBlank(translatedCalendarName)) {
                return translatedCalendarName;
            } else {
                return calendarName;
            }
        } catch (Exception ignored) {
            return calendarName;
        }
    }


}
