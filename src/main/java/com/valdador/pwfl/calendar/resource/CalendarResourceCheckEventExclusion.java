package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.calendar.event.Event;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * The event being edited, left out when checking whether resources are occupied (it must not collide with
 * itself). Without a start date-time the whole event (every occurrence) is left out; with one, only the
 * occurrence that starts then (one occurrence of a recurrent event being moved).
 */
@Getter
@Setter
public class CalendarResourceCheckEventExclusion {

	private final Event event;
	private boolean allDay;
	private LocalDateTime startDateTimeUTC;
	private LocalDateTime endDateTimeUTC;

	public CalendarResourceCheckEventExclusion(Event event) {
		this.event = event;
	}

	/** Whether the given occurrence (an event's copy with its own start) is the one left out. */
	public boolean excludes(Event occurrence) {
		if (event == null || event.getId() == null || !event.getId().equals(occurrence.getId())) {
			return false;
		}
		if (startDateTimeUTC == null) {
			return true;
		}
		if (allDay) {
			return startDateTimeUTC.toLocalDate().equals(occurrence.getStartDateTimeUTC().toLocalDate());
		}
		return startDateTimeUTC.equals(occurrence.getStartDateTimeUTC());
	}
}
