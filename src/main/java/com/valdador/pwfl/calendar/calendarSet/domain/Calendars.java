package com.valdador.pwfl.calendar.calendarSet.domain;

import java.util.List;

/** The calendars of a set, in the order the user put them. */
public record Calendars(List<CalendarId> calendars) {

	public Calendars {
		calendars = List.copyOf(calendars);
	}
}
