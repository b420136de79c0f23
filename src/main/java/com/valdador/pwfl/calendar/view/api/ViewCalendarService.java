package com.valdador.pwfl.calendar.view.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;

/**
 * The view calendars.
 */
public interface ViewCalendarService {

	/**
	 * The calendar, when the user owns it.
	 *
	 * @throws IllegalArgumentException when no calendar has that id
	 * @throws SecurityException when the user may not see it
	 */
	Calendar getCalendar(long calendarId, User user);
}
