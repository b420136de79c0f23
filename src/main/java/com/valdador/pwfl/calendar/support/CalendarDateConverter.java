package com.valdador.pwfl.calendar.support;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;

import org.springframework.stereotype.Component;

/**
 * Turns a date-time sent by the calendar screens (ISO-8601 with an offset, e.g. 2026-05-04T10:00:00+02:00)
 * into the UTC date-time the calendar stores. An all-day value keeps only its date (at midnight, not
 * shifted), as all-day bookings are whole days wherever the user is.
 */
@Component
public class CalendarDateConverter {

	/** Null stays null. @throws IllegalArgumentException when the text is not an ISO offset date-time */
	public LocalDateTime toLocalDateTime(String dateTime, boolean allDay) {
		if (dateTime == null) {
			return null;
		}
		OffsetDateTime parsed;
		try {
			parsed = OffsetDateTime.parse(dateTime);
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException("Not an ISO offset date-time: " + dateTime, e);
		}
		if (allDay) {
			return parsed.toLocalDate().atStartOfDay();
		}
		return parsed.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
	}
}
