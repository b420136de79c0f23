package com.valdador.pwfl.web.dto.calendar.calendarSet;

import com.valdador.pwfl.calendar.calendarSet.domain.CalendarType;

/** One calendar chosen for a set: its id and kind. */
public record CalendarIdDto(Long id, CalendarType calendarType) {
}
