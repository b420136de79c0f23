package com.valdador.pwfl.calendar.process;

/**
 * Whether and how a user creates a process from a process calendar: not at all, through the process form,
 * or by picking the time in the calendar.
 */
public enum ProcessCreateType {
	DISABLED,
	FORM,
	CALENDAR
}
