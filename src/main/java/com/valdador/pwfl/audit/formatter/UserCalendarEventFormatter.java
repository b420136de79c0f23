/*
 * Turns the raw parameter map of a user calendar event audit record into an ordered map of display
 * labels and readable values. format reads each known key, skips blank values and sends each value
 * through the inherited formatTextValueChange or a local translator. Calendar and resource
 * references are resolved to translated names through Spring beans fetched on each call, the
 * delete status becomes a message, booleans are translated for the current locale, and start and
 * end times are shifted from UTC into the event's time zone. The translators and date formatters
 * return their raw input when parsing or lookup throws an Exception, so one odd value still
 * produces an entry.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.calendar.resource.CalendarResourceTranslationService;
import com.valdador.pwfl.calendar.user.DeleteUserEventResult;
import com.valdador.pwfl.calendar.user.api.UserCalendarService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

@Slf4j
public class UserCalendarEventFormatter extends Formatter {

    /**
     * Keys read from the incoming audit map; the output map uses AuditParamsNames constant names
     * as its keys instead.
     */
    private final String idKey = "id";
    private final String calendarKey = "calendar";
    private final String titleKey = "title";
    private final String descriptionKey = "description";
    private final String allDayKey = "allDay";
    private final String startDateTimeUTCKey = "startDateTimeUTC";
    private final String endDateTimeUTCKey = "endDateTimeUTC";
    private final String recurrentKey = "recurrent";
    private final String durationMinutesKey = "durationMinutes";
    private final String recurrencePatternKey = "recurrencePattern";
    private final String participantsKey = "participants";
    private final String resourcesKey = "resources";
    private final String timeZoneKey = "timeZone";
    private final String deleteStatusKey = "deleteStatus";
    private final String modifyTypeKey = "modifyType";
    private final String modifyRecurrenceStartDateTimeKey = "modifyRecurrenceStartDateTime";
    private final String modifyRecurrenceEndDateTimeKey = "modifyRecurrenceEndDateTime";
    private final String modifyRecurrenceAllDayKey = "modifyRecurrenceAllDay";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        // Any Exception that escapes while building the map is logged and an empty map is
        // returned, so one failure drops every entry, not just the bad one.
        try {
            String id = map.get(idKey);
            String calendar = map.get(calendarKey);
            String title = map.get(titleKey);
            String description = map.get(descriptionKey);
            String allDay = map.get(allDayKey);
            String startDateTimeUTC = map.get(startDateTimeUTCKey);
            String endDateTimeUTC = map.get(endDateTimeUTCKey);
            String recurrent = map.get(recurrentKey);
            String durationMinutes = map.get(durationMinutesKey);
            String recurrencePattern = map.get(recurrencePatternKey);
            String participants = map.get(participantsKey);
            String resources = map.get(resourcesKey);
            String timeZone = map.get(timeZoneKey);
            String deleteStatus = map.get(deleteStatusKey);
            String modifyType = map.get(modifyTypeKey);
            String modifyRecurrenceStartDateTime = map.get(modifyRecurrenceStartDateTimeKey);
            String modifyRecurrenceEndDateTime = map.get(modifyRecurrenceEndDateTimeKey);
            String modifyRecurrenceAllDay = map.get(modifyRecurrenceAllDayKey);
            // The insertion order of this LinkedHashMap fixes the order in which the audit entries
            // are shown.
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            if (StringUtils.isNotBlank(id)) {
                formattedMap.put(AuditParamsNames.CALENDAR_EVENT_ID.name(), formatTextValueChange(id));
            }
            // Calendar is the only key always written: a blank or missing calendar is shown as the
            // default "Moj_kalendarz" message rather than being left out.
            if (StringUtils.isNotBlank(calendar)) {
                formattedMap.put(AuditParamsNames.CALENDAR_EVENT_CALENDAR.name(), formatTextValueChange(calendar, this::translateCalendar));
            } else {
                formattedMap.put(AuditParamsNames.CALENDAR_EVENT_CALENDAR.name(), MessageHelper.getMessage("Moj_kalendarz"));
            }
            if (StringUtils.isNotBlank(title)) {
                formattedMap.put(AuditParamsNames.CALENDAR_EVENT_TITLE.name(), formatTextValueChange(title));
            }
            if (StringUtils.isNotBlank(description)) {
                formattedMap.put(AuditParamsNames.CALENDAR_EVENT_DESCRIPTION.name(), formatTextValueChange(description));
            }
            if (StringUtils.isNotBlank(allDay)) {
                // translateBooleanValue gets the locale bound to the current thread by
                // LocaleContextHolder, and the recurrent and modifyRecurrenceAllDay flags below
                // get the same.
                formattedMap.put(AuditParamsNames.CALENDAR_EVENT_ALL_DAY.name(), translateBooleanValue(allDay, LocaleContextHolder.getLocale()));
            }
            // Start and end times are formatted with the raw allDay and timeZone strings from the
            // same map, which must line up with the date when it is an "old;new" pair.
            if (StringUtils.isNotBlank(startDateTimeUTC)) {
                formattedMap.put(AuditParamsNames.CALENDAR_EVENT_START_DATE_TIME_UTC.name(), formatDate(startDateTimeUTC, allDay, timeZone));
            }
            if (StringUtils.isNotBlank(endDateTimeUTC)) {
                formattedMap.put(AuditParamsNames.CALENDAR_EVENT_END_DATE_TIME_UTC.name(), formatDate(endDateTimeUTC, allDay, timeZone));
            }
            if (StringUtils.isNotBlank(recurrent)) {
                formattedMap.put(AuditParamsNames.CALENDAR_EVENT_RECURRENT.name(), translateBooleanValue(recurrent, LocaleContextHolder.getLocale()));
            }
            if (StringUtils.isNotBlank(durationMinutes)) {
                formattedMap.put(AuditParamsNames.CALENDAR_EVENT_DURATION_MINUTES.name(), formatTextValueChange(durationMinutes));
            }
            if (StringUtils.isNotBlank(recurrencePattern)) {
                // Recurrence pattern is the only text value here that passes a separator argument
                // ("\n") to formatTextValueChange.
                formattedMap.put(AuditParamsNames.CALENDAR_EVENT_RECURRENCE_PATTERN.name(), formatTextValueChange(recurrencePattern, "\n"));
            }
            if (StringUtils.isNotBlank(participants)) {
                formattedMap.put(AuditParamsNames.CALENDAR_EVENT_PARTICIPANTS.name(), formatTextValueChange(participants));
            }
            if (StringUtils.isNotBlank(resources)) {
                formattedMap.put(AuditParamsNames.CALENDAR_EVENT_RESOURCES.name(), formatTextValueChange(resources, this::translateResources));
            }
            if (StringUtils.isNotBlank(timeZone)) {
                formattedMap.put(AuditParamsNames.CALENDAR_EVENT_TIMEZONE.name(), formatTextValueChange(timeZone));
            }
            if (StringUtils.isNotBlank(deleteStatus)) {
                // The delete status is expected to be a DeleteUserEventResult constant name, shown
                // as its translated message.
                formattedMap.put(AuditParamsNames.CALENDAR_EVENT_DELETE_STATUS.name(), formatTextValueChange(deleteStatus, this::getDeleteStatusTranslation));
            }
            if (StringUtils.isNotBlank(modifyType)) {
                formattedMap.put(AuditParamsNames.CALENDAR_MODIFY_RECURRENCE_TYPE.name(), formatTextValueChange(modifyType));
            }
            // The recurrence modification start and end go through formatTextValueChange, not
            // formatDate, so no UTC-to-zone shift is applied to them.
            if (StringUtils.isNotBlank(modifyRecurrenceStartDateTime)) {
                formattedMap.put(AuditParamsNames.CALENDAR_MODIFY_RECURRENCE_START_DATE_TIME.name(), formatTextValueChange(modifyRecurrenceStartDateTime));
            }
            if (StringUtils.isNotBlank(modifyRecurrenceEndDateTime)) {
                formattedMap.put(AuditParamsNames.CALENDAR_MODIFY_RECURRENCE_END_DATE_TIME.name(), formatTextValueChange(modifyRecurrenceEndDateTime));
            }
            if (StringUtils.isNotBlank(modifyRecurrenceAllDay)) {
                formattedMap.put(AuditParamsNames.CALENDAR_MODIFY_RECURRENCE_ALL_DAY.name(), translateBooleanValue(modifyRecurrenceAllDay, LocaleContextHolder.getLocale()));
            }
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }

    /**
     * Maps a DeleteUserEventResult name to its message. A name that valueOf does not recognise,
     * for example one in the wrong case, makes valueOf throw IllegalArgumentException, and the
     * input is returned unchanged.
     */
    private String getDeleteStatusTranslation(String deleteStatus) {
        try {
            DeleteUserEventResult status = DeleteUserEventResult.valueOf(deleteStatus);
            String translationKey = getDeleteStatusTranslationKey(status);
            return MessageHelper.getMessage(translationKey);
        } catch (Exception e) {
            return deleteStatus;
        }
    }

    /**
     * Only DELETED and CANCELLED have message keys; any other constant reaches the default branch
     * and throws.
     */
    private String getDeleteStatusTranslationKey(DeleteUserEventResult status) {
        String translationKey;
        switch (status) {
            case DELETED:
                translationKey = "Usuniete";
                break;
            case CANCELLED:
                translationKey = "Anulowane";
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        return translationKey;
    }

    /**
     * Splits a comma-separated list of resource entries, resolves each on its own and joins them
     * with ", ". For example, "3:Room,5:Car" with no stored translations becomes "Room, Car".
     */
    private String translateResources(String resourcesString) {
        return Stream.of(resourcesString.split(","))
                .map(this::translateResource)
                .collect(Collectors.joining(", "));
    }

    // Resource entries have the form "id:name"
    private String translateResource(String resourceString) {
        try {
            // split(":") without a limit drops trailing empty parts, so "7:" gives ["7"] and the
            // id becomes the fallback; a name holding a colon is cut at that colon.
            List<String> resourceValues = List.of(resourceString.split(":"));
            // A non-numeric id, including one with a leading space left by the comma split, throws
            // NumberFormatException, and the catch returns the whole entry.
            Long resourceId = Long.valueOf(resourceValues.get(0));
            // The translation service is looked up from SpringContext on every entry.
            CalendarResourceTranslationService calendarResourceTranslationService = SpringContext.getBean(CalendarResourceTranslationService.class);
            String translatedName = calendarResourceTranslationService.getCalendarResourceTranslation(resourceId, TranslatedFieldType.NAME);
            // Fallback order: translated name, then the stored name after the colon, then the id
            // itself.
            if (StringUtils.isNotBlank(translatedName)) {
                return translatedName;
            } else if (resourceValues.size() > 1) {
                return resourceValues.get(1);
            } else {
                return resourceValues.get(0);
            }
        } catch (Exception ignored) {
            return resourceString;
        }
    }

    // Calendar values have the form "id:name"
    private String translateCalendar(String calendarString) {
        try {
            // Gives the same default message that format uses for a blank calendar.
            if (StringUtils.isBlank(calendarString)) {
                return MessageHelper.getMessage("Moj_kalendarz");
            }
            // Limit -1 keeps trailing empty parts, so "7:" gives ["7", ""] and, with no
            // translation, an empty name is returned. translateResource splits differently and
            // would return "7".
            List<String> calendarValues = List.of(calendarString.split(":", -1));
            Long calendarId = Long.valueOf(calendarValues.get(0));
            UserCalendarService userCalendarService = SpringContext.getBean(UserCalendarService.class);
            String translatedName = userCalendarService.getCalendarTranslation(calendarId, TranslatedFieldType.NAME);
            if (StringUtils.isNotBlank(translatedName)) {
                return translatedName;
            } else if (calendarValues.size() > 1) {
                return calendarValues.get(1);
            } else {
                return calendarValues.get(0);
            }
        } catch (Exception ignored) {
            return calendarString;
        }
    }

    // A changed value is given as "old;new", with matching allDay and timeZone pairs
    private String formatDate(String date, String allDay, String timeZoneId) {
        // Null allDay or timeZoneId, or a pair with fewer than two parts, throws inside this try,
        // and the raw date string is returned.
        try {
            if (StringUtils.isBlank(date)) {
                return date;
            }
            String[] dateValues = date.split(";", -1);
            // A single value with no ";" is formatted directly. Boolean.parseBoolean treats null
            // or anything but "true" as false, so such a value gets time and zone formatting.
            if (dateValues.length < 2) {
                return formatDate(date, Boolean.parseBoolean(allDay), timeZoneId);
            }
            String[] allDayValues = allDay.split(";", -1);
            String[] timeZoneIdValues = timeZoneId.split(";", -1);
            // Each side uses its own allDay flag and zone. For example, allDay "true;false"
            // formats the old value as a date only and the new one with time and offset, and the
            // two are joined as "old > new".
            String oldDate = formatDate(dateValues[0], Boolean.parseBoolean(allDayValues[0]), timeZoneIdValues[0]);
            String newDate = formatDate(dateValues[1], Boolean.parseBoolean(allDayValues[1]), timeZoneIdValues[1]);
            return String.format("%s > %s", oldDate, newDate);
        } catch (Exception e) {
            return date;
        }
    }

    /**
     * Formats one ISO local date-time string, as accepted by LocalDateTime.parse, that holds a UTC
     * time; input that cannot be parsed is returned unchanged.
     */
    private String formatDate(String date, boolean allDay, String timeZoneId) {
        try {
            LocalDateTime localDateTime = LocalDateTime.parse(date);
            // All-day values keep the stored calendar date with no zone shift, and only the date
            // part is shown.
            if (allDay) {
                DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                return localDateTime.format(dateFormatter);
            } else {
                // TimeZone.getTimeZone falls back to GMT for an id it does not recognise, so an
                // unknown zone prints the UTC time.
                TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
                // The offset is looked up for the stored UTC instant. For example, 10:00 UTC
                // in a +02:00 zone becomes 12:00+02:00.
                OffsetDateTime offsetDateTime = OffsetDateTime.of(localDateTime, ZoneOffset.UTC).withOffsetSameInstant(timeZone.toZoneId().getRules().getOffset(localDateTime.toInstant(ZoneOffset.UTC)));
                // ZZZZZ prints the offset with a colon, or "Z" for a zero offset, so 10:00 UTC in
                // a UTC zone ends in "10:00Z".
                return offsetDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mmZZZZZ"));
            }
        } catch (Exception e) {
            return date;
        }
    }
}
