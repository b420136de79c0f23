package com.valdador.pwfl.web.dto.calendar.processReservation;

/**
 * A process's request to book a calendar resource; the date-times are ISO-8601 texts with an offset
 * (an all-day reservation uses only their dates).
 */
public record ProcessReservationDto(String processId, Long calendarResourceId, boolean allDay, String startDateTimeUtc,
		String endDateTimeUtc, String nameTemplate) {
}
