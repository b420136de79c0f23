package com.valdador.pwfl.calendar.calendarSet.domain;

/** The kinds of calendar a calendar set may hold; each is read through its own service. */
public enum CalendarType {
	USER,
	VIEW,
	PROCESS,
	EXTERNAL
}
