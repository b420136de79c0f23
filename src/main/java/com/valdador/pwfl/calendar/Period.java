package com.valdador.pwfl.calendar;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import lombok.Getter;

/**
 * A span of time asked for on a calendar screen, kept as UTC date-times (how events are stored), half-open:
 * [start, end). An all-day period covers every day from its start date through its end date, the dates as
 * given (no shift to UTC); a timed one runs from its start instant to its end instant.
 */
@Getter
public class Period {

	private final boolean allDay;
	private final LocalDateTime startUtc;
	private final LocalDateTime endUtc;

	public Period(boolean allDay, OffsetDateTime from, OffsetDateTime to) {
		this.allDay = allDay;
		if (allDay) {
			this.startUtc = from.toLocalDate().atStartOfDay();
			this.endUtc = to.toLocalDate().plusDays(1).atStartOfDay();
		} else {
			this.startUtc = from.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
			this.endUtc = to.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
		}
		if (this.endUtc.isBefore(this.startUtc)) {
			throw new IllegalArgumentException("The period ends before it starts: " + from + " - " + to);
		}
	}

	/**
	 * The stored bounds of a booking (an event or a reservation) as a half-open span: an all-day booking
	 * covers its start date through its end date.
	 */
	public static LocalDateTime[] span(boolean allDay, LocalDateTime start, LocalDateTime end) {
		if (allDay) {
			LocalDate last = end != null ? end.toLocalDate() : start.toLocalDate();
			return new LocalDateTime[] { start.toLocalDate().atStartOfDay(), last.plusDays(1).atStartOfDay() };
		}
		return new LocalDateTime[] { start, end != null ? end : start };
	}

	/** Whether a half-open span [start, end) shares time with this period; a span of no length counts at its instant. */
	public boolean overlaps(LocalDateTime start, LocalDateTime end) {
		if (start.equals(end)) {
			return !start.isBefore(startUtc) && start.isBefore(endUtc);
		}
		return start.isBefore(endUtc) && end.isAfter(startUtc);
	}
}
