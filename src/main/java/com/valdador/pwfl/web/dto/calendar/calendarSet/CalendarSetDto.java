package com.valdador.pwfl.web.dto.calendar.calendarSet;

import com.valdador.pwfl.web.dto.calendar.CalendarDto;

import java.util.List;

/** A calendar set as the calendar screen shows it; shareLinkId is null for a set not shared by link. */
public record CalendarSetDto(Long id, String name, String owner, List<CalendarDto> calendars, String shareLinkId) {
}
