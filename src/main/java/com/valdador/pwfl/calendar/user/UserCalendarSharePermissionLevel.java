package com.valdador.pwfl.calendar.user;

/**
 * What the users of a user calendar share may do: see its events, or also add events to it.
 */
public enum UserCalendarSharePermissionLevel {
	VIEW_ONLY,
	ADD_EVENTS
}
