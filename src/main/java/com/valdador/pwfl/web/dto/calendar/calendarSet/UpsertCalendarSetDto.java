package com.valdador.pwfl.web.dto.calendar.calendarSet;

import java.util.List;

/** A calendar set as the screen sends it to make or change one: its name and calendars, in order. */
public record UpsertCalendarSetDto(String name, List<CalendarIdDto> calendars) {
}
