package com.valdador.pwfl.calendar.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.event.Event;

import java.util.List;

/**
 * What the calendar screen asks of the calendars as a whole.
 */
public interface CalendarFacade {

	/**
	 * The calendars the user sees: his own calendars (user, then view, then external ones), the user calendars shared with him or his groups, and the
	 * process calendars shared with him or his groups (every process calendar for an administrator).
	 */
	List<Calendar> getCalendars(User user);

	/**
	 * What books the resource during the period: the occurrences of the events that name it, and its process
	 * reservations (as events titled by their name template).
	 *
	 * @throws com.valdador.pwfl.calendar.resource.exception.CalendarResourcePermissionException when the user
	 *             is no administrator and the resource is not shared with him
	 */
	List<Event> getEventsForResourceByPeriod(Long resourceId, User user, Period period);
}
