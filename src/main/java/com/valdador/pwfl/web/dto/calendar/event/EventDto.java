package com.valdador.pwfl.web.dto.calendar.event;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A calendar event as the calendar screen sends and shows it. Date-times are ISO-8601 texts in UTC with their
 * offset (2026-05-04T08:00:00Z); recurrencePattern is an RFC 5545 rule; editable tells the viewer whether the
 * event is his own.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EventDto {
    private Long id;
    private Long calendarId;
    private String title;
    private String description;
    private boolean allDay;
    private String startDateTimeUTC;
    private String endDateTimeUTC;
    private boolean recurrent;
    private String recurrencePattern;
    private Long durationMinutes;
    private String timeZone;
    private String owner;
    private List<String> participants;
    private List<Long> resources;
    private boolean editable;
}
