package com.valdador.pwfl.calendar.external.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;

/**
 * The external calendars.
 */
public interface ExternalCalendarService {

	/**
	 * The calendar, when the user owns it.
	 *
	 * @throws IllegalArgumentException when no calendar has that id
	 * @throws SecurityException when the user may not see it
	 */
	Calendar getCalendar(long calendarId, User user);
}
