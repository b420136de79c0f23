/*
 * Turns the raw parameter map of a calendar share audit record into an ordered map of display
 * labels and values. Ids and user and group names go through the inherited formatTextValueChange.
 * The calendar name is resolved to its translation by calendarId through a UserCalendarService
 * bean, and the permission level is mapped to a message. Blank values are skipped, and any
 * Exception while building the map is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.calendar.user.UserCalendarSharePermissionLevel;
import com.valdador.pwfl.calendar.user.api.UserCalendarService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class UserCalendarShareFormatter extends Formatter {

    private final String idKey = "id";
    private final String calendarIdKey = "calendarId";
    private final String calendarNameKey = "calendarName";
    private final String userNameKey = "userName";
    private final String groupNameKey = "groupName";
    private final String permissionLevelKey = "permissionLevel";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        // The insertion order below fixes the display order, and each entry is added only when its
        // source value is not blank.
        try {
            String id = map.get(idKey);
            String calendarId = map.get(calendarIdKey);
            String calendarName = map.get(calendarNameKey);
            String userName = map.get(userNameKey);
            String groupName = map.get(groupNameKey);
            String permissionLevel = map.get(permissionLevelKey);
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            if (StringUtils.isNotBlank(id)) {
                formattedMap.put(AuditParamsNames.CALENDAR_SHARE_ID.name(), formatTextValueChange(id));
            }
            if (StringUtils.isNotBlank(calendarId)) {
                formattedMap.put(AuditParamsNames.CALENDAR_SHARE_CALENDAR_ID.name(), formatTextValueChange(calendarId));
            }
            // The calendar name is stored under CALENDAR_EVENT_CALENDAR, the same label the event
            // formatter uses for an event's calendar.
            if (StringUtils.isNotBlank(calendarName)) {
                formattedMap.put(AuditParamsNames.CALENDAR_EVENT_CALENDAR.name(), getCalendarName(calendarId, calendarName));
            }
            if (StringUtils.isNotBlank(userName)) {
                formattedMap.put(AuditParamsNames.CALENDAR_SHARE_USERNAME.name(), formatTextValueChange(userName));
            }
            if (StringUtils.isNotBlank(groupName)) {
                formattedMap.put(AuditParamsNames.CALENDAR_SHARE_GROUPNAME.name(), formatTextValueChange(groupName));
            }
            if (StringUtils.isNotBlank(permissionLevel)) {
                // The permission level is expected to be a UserCalendarSharePermissionLevel
                // constant name, shown as its translated message.
                formattedMap.put(AuditParamsNames.CALENDAR_SHARE_PERMISSION_LEVEL.name(), formatTextValueChange(permissionLevel, this::getUserCalendarSharePermissionLevelTranslation));
            }
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }

    /**
     * valueOf throws for a string that is not an exact constant name, and the raw string is then
     * returned unchanged.
     */
    private String getUserCalendarSharePermissionLevelTranslation(String userCalendarSharePermissionLevelString) {
        try {
            UserCalendarSharePermissionLevel userCalendarSharePermissionLevel = UserCalendarSharePermissionLevel.valueOf(userCalendarSharePermissionLevelString);
            String translationKey = getUserCalendarSharePermissionLevelTranslationKey(userCalendarSharePermissionLevel);
            return MessageHelper.getMessage(translationKey);
        } catch (Exception e) {
            return userCalendarSharePermissionLevelString;
        }
    }

    /**
     * Only VIEW_ONLY and ADD_EVENTS have message keys; any other constant reaches the default
     * branch and throws.
     */
    private String getUserCalendarSharePermissionLevelTranslationKey(UserCalendarSharePermissionLevel userCalendarSharePermissionLevel) {
        String translationKey;
        switch (userCalendarSharePermissionLevel) {
            case VIEW_ONLY:
                translationKey = "Podglad";
                break;
            case ADD_EVENTS:
                translationKey = "Dodawanie_wydarzen";
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        return translationKey;
    }

    /**
     * The lookup uses calendarId, not the share id. A blank translation, a null or non-numeric
     * calendarId, or any other Exception returns the stored calendarName.
     */
    private String getCalendarName(String calendarId, String calendarName) {
        try {
            UserCalendarService userCalendarService = SpringContext.getBean(UserCalendarService.class);
            String translatedCalendarName = userCalendarService.getCalendarTranslation(Long.valueOf(calendarId), TranslatedFieldType.NAME);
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
