package com.valdador.pwfl.calendar.calendarSet.domain;

/** One calendar of a set: its id among the calendars of its type. */
public record CalendarId(Long id, CalendarType calendarType) {
}
