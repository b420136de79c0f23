package com.valdador.pwfl.calendar.calendarSet.domain;

/** A stored calendar set's id. */
public record CalendarSetId(Long id) {
}
