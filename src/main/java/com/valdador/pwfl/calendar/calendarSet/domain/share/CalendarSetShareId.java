package com.valdador.pwfl.calendar.calendarSet.domain.share;

/** A stored share's id. */
public record CalendarSetShareId(Long id) {
}
