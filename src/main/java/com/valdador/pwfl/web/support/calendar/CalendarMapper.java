/*
 * Converts calendars, their shares and events between the domain objects and the DTOs of the
 * calendar screens, building a new object on every call and keeping no state. Shares coming from a
 * screen are normalized: blank user or group names become null, and a user share with no
 * permission level becomes view-only. Event date-times are held as UTC LocalDateTime values in the
 * domain and travel as ISO offset texts in the DTO, converted by the two private helpers. toEvent
 * checks a recurrent event's rule before it returns.
 */
package com.valdador.pwfl.web.support.calendar;

import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.ViewCalendar;
import com.valdador.pwfl.calendar.ExternalCalendar;
import com.valdador.pwfl.calendar.process.ProcessCalendarShare;
import com.valdador.pwfl.calendar.user.UserCalendarShare;
import com.valdador.pwfl.calendar.user.UserCalendarSharePermissionLevel;
import com.valdador.pwfl.web.dto.calendar.CalendarDto;
import com.valdador.pwfl.web.dto.calendar.ProcessCalendarShareDto;
import com.valdador.pwfl.web.dto.calendar.UserCalendarShareDto;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.Event;
import com.valdador.pwfl.web.dto.calendar.event.EventDto;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;

import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Turns calendars and their shares into the DTOs of the calendar screens and back. A share from the screen names
 * either a user or a group (blank names become null); a user calendar share without a permission level is
 * view-only.
 */
@Component
public class CalendarMapper {

    public CalendarDto toCalendarDto(Calendar calendar) {
        // The first matching instanceof wins, so the order of these checks decides the type of any
        // object that matches more than one. A calendar of another class is labelled with its
        // simple class name; a class named Foo gives "Foo".
        String type = calendar instanceof UserCalendar ? "USER"
                : calendar instanceof ProcessCalendar ? "PROCESS"
                : calendar instanceof ViewCalendar ? "VIEW"
                : calendar instanceof ExternalCalendar ? "EXTERNAL"
                : calendar.getClass().getSimpleName();
        return CalendarDto.builder()
                .id(calendar.getId())
                .name(calendar.getName())
                .color(calendar.getColor())
                .calendarType(type)
                .build();
    }

    public UserCalendarShareDto toUserCalendarShareDto(UserCalendarShare share) {
        return UserCalendarShareDto.builder()
                .id(share.getId())
                .calendarId(share.getCalendarId())
                .userName(share.getUserName())
                .groupName(share.getGroupName())
                .permissionLevel(share.getPermissionLevel())
                .build();
    }

    public UserCalendarShare toUserCalendarShare(UserCalendarShareDto dto) {
        UserCalendarShare share = new UserCalendarShare();
        share.setId(dto.getId());
        share.setCalendarId(dto.getCalendarId());
        // trimToNull turns "" or "  " into null and " bob " into "bob", so a blank field counts as
        // no user and no group.
        share.setUserName(StringUtils.trimToNull(dto.getUserName()));
        share.setGroupName(StringUtils.trimToNull(dto.getGroupName()));
        // A missing level defaults to VIEW_ONLY, so a share never carries a null permission level.
        share.setPermissionLevel(dto.getPermissionLevel() != null ? dto.getPermissionLevel() : UserCalendarSharePermissionLevel.VIEW_ONLY);
        return share;
    }

    public ProcessCalendarShareDto toProcessCalendarShareDto(ProcessCalendarShare share) {
        return ProcessCalendarShareDto.builder()
                .id(share.getId())
                .calendarId(share.getCalendarId())
                .userName(share.getUserName())
                .groupName(share.getGroupName())
                .build();
    }

    public ProcessCalendarShare toProcessCalendarShare(ProcessCalendarShareDto dto) {
        ProcessCalendarShare share = new ProcessCalendarShare();
        share.setId(dto.getId());
        share.setCalendarId(dto.getCalendarId());
        // Names are trimmed the same way as for user shares; process shares have no permission
        // level to default.
        share.setUserName(StringUtils.trimToNull(dto.getUserName()));
        share.setGroupName(StringUtils.trimToNull(dto.getGroupName()));
        return share;
    }

    // events
    /** The event for the viewer: date-times as UTC ISO texts, editable when the viewer made it. */
    public EventDto toEventDto(Event event, User user) {
        return EventDto.builder()
                .id(event.getId())
                .calendarId(event.getCalendarId())
                .title(event.getTitle())
                .description(event.getDescription())
                .allDay(event.isAllDay())
                .startDateTimeUTC(toUtcText(event.getStartDateTimeUTC()))
                .endDateTimeUTC(toUtcText(event.getEndDateTimeUTC()))
                .recurrent(event.isRecurrent())
                .recurrencePattern(event.getRecurrencePattern())
                .durationMinutes(event.getDurationMinutes())
                .timeZone(event.getTimeZone())
                .owner(event.getOwner())
                .participants(new ArrayList<>(event.getParticipants()))
                .resources(new ArrayList<>(event.getResources()))
                .editable(event.getOwner() != null && user != null && event.getOwner().equals(user.getUserName()))
                .build();
    }

    /**
     * The event the screen sent (date-times with any offset, kept in UTC).
     *
     * @throws InvalidRecurrenceRuleException when a recurrent event's rule is no RFC 5545 rule
     */
    public Event toEvent(EventDto dto) throws InvalidRecurrenceRuleException {
        Event event = new Event();
        event.setId(dto.getId());
        event.setCalendarId(dto.getCalendarId());
        event.setTitle(dto.getTitle());
        event.setDescription(dto.getDescription());
        event.setAllDay(dto.isAllDay());
        // An offset text such as 10:00 at +02:00 is stored as 08:00 UTC; a null text leaves the
        // field null.
        event.setStartDateTimeUTC(fromText(dto.getStartDateTimeUTC()));
        event.setEndDateTimeUTC(fromText(dto.getEndDateTimeUTC()));
        event.setRecurrent(dto.isRecurrent());
        // The rule is parsed only to validate it, and the parsed object is discarded. An invalid
        // rule throws before any event is returned. A null pattern, or an event that is not
        // recurrent, skips the check.
        if (dto.isRecurrent() && dto.getRecurrencePattern() != null) {
            new RecurrenceRule(dto.getRecurrencePattern());
        }
        event.setRecurrencePattern(dto.getRecurrencePattern());
        event.setDurationMinutes(dto.getDurationMinutes());
        event.setTimeZone(dto.getTimeZone());
        event.setOwner(dto.getOwner());
        // A null list leaves the event's own participants unchanged. The HashSet drops duplicate
        // entries.
        if (dto.getParticipants() != null) {
            event.setParticipants(new HashSet<>(dto.getParticipants()));
        }
        if (dto.getResources() != null) {
            event.setResources(new HashSet<>(dto.getResources()));
        }
        return event;
    }

    private static String toUtcText(LocalDateTime utc) {
        // The UTC value is given a Z offset. For example, 08:00 becomes an ISO text ending in
        // "T08:00Z"; the seconds are left out when they are zero.
        return utc != null ? utc.atOffset(ZoneOffset.UTC).toString() : null;
    }

    private static LocalDateTime fromText(String text) {
        // The text must carry an offset, otherwise OffsetDateTime.parse throws a
        // DateTimeParseException. The instant is moved to UTC and the offset is then dropped.
        return text != null ? OffsetDateTime.parse(text).atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime() : null;
    }
}
