package com.valdador.pwfl.calendar.process.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

/**
 * The process calendars.
 */
public interface ProcessCalendarService {

	/**
	 * The calendar, when the user is an administrator or it is shared with him or one of his groups.
	 *
	 * @throws IllegalArgumentException when no calendar has that id
	 * @throws SecurityException when the user may not see it
	 */
	Calendar getCalendar(long calendarId, User user);

	/** The calendar's name in the user's language; null when no calendar has that id. */
	String getCalendarTranslation(Long calendarId, TranslatedFieldType type);
}
