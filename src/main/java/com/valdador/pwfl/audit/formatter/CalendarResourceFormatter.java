/*
 * Produces audit entries for a calendar resource. Each of id, name, description, resource group
 * and overlap setting is written only when non-blank, and each passes through
 * formatTextValueChange. The overlap setting uses the overload that also takes a translator,
 * getAllowOverlappingEventsTranslation. That method turns an option name into a label through a
 * message key from getAllowOverlappingEventsTranslationKey. Exceptions during formatting are
 * logged and give an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.calendar.resource.CalendarResourceOverlappingEventsOptions;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CalendarResourceFormatter extends Formatter {

    private final String idKey = "id";
    private final String nameKey = "name";
    private final String descriptionKey = "description";
    private final String resourceGroupIdKey = "resourceGroupId";
    private final String allowOverlappingEventsKey = "allowOverlappingEvents";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> params) {
        try {
            String id = params.get(idKey);
            String name = params.get(nameKey);
            String description = params.get(descriptionKey);
            String resourceGroupId = params.get(resourceGroupIdKey);
            String allowOverlappingEvents = params.get(allowOverlappingEventsKey);

            LinkedHashMap<String, String> formattedParams = new LinkedHashMap<>();
            if (isNotBlank(id)) {
                formattedParams.put(AuditParamsNames.CALENDAR_RESOURCE_ID.name(), formatTextValueChange(id));
            }
            if (isNotBlank(name)) {
                formattedParams.put(AuditParamsNames.CALENDAR_RESOURCE_NAME.name(), formatTextValueChange(name));
            }
            if (isNotBlank(description)) {
                formattedParams.put(AuditParamsNames.CALENDAR_RESOURCE_DESCRIPTION.name(), formatTextValueChange(description));
            }
            if (isNotBlank(resourceGroupId)) {
                formattedParams.put(AuditParamsNames.CALENDAR_RESOURCE_GROUP_ID.name(), formatTextValueChange(resourceGroupId));
            }
            // This is the only entry that supplies a translator; the other four values are
            // formatted without one.
            if (isNotBlank(allowOverlappingEvents)) {
                formattedParams.put(AuditParamsNames.CALENDAR_RESOURCE_ALLOW_OVERLAPPING_EVENTS.name(), formatTextValueChange(allowOverlappingEvents, this::getAllowOverlappingEventsTranslation));
            }
            return formattedParams;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }

    /**
     * Returns the raw text when it is not an exact constant name, or when the lookup throws, so a
     * bad value is shown as it came in instead of emptying the whole map. valueOf is
     * case-sensitive, so "always" falls back while "ALWAYS" is translated.
     */
    private String getAllowOverlappingEventsTranslation(String allowOverlappingEvents) {
        try {
            CalendarResourceOverlappingEventsOptions option = CalendarResourceOverlappingEventsOptions.valueOf(allowOverlappingEvents);

            var translationKey = getAllowOverlappingEventsTranslationKey(option);
            return MessageHelper.getMessage(translationKey);
        } catch (Exception e) {
            return allowOverlappingEvents;
        }
    }

    /**
     * The switch expression has no default, so the compiler requires a branch for every constant.
     * Adding an option to the enum stops this method compiling until a message key is given for
     * it.
     */
    private String getAllowOverlappingEventsTranslationKey(CalendarResourceOverlappingEventsOptions option) {
        return switch (option) {
            case ALWAYS -> "Zawsze";
            case NEVER -> "Nigdy";
            case WARNING -> "Wyswietl_ostrzezenie";
        };
    }
}
