package com.valdador.pwfl.calendar.resource;

/**
 * Whether a calendar resource may be booked by events that overlap: always, never, or with a warning.
 */
public enum CalendarResourceOverlappingEventsOptions {
	ALWAYS,
	NEVER,
	WARNING
}
