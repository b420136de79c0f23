/*
 * Loads an external calendar by id in a read-only transaction and returns it only to the user
 * whose name equals the calendar's owner, throwing otherwise.
 */
package com.valdador.pwfl.calendar.external.internal;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.ExternalCalendar;
import com.valdador.pwfl.calendar.external.api.ExternalCalendarService;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ExternalCalendarServiceImpl implements ExternalCalendarService {

	@Override
	@Transactional(readOnly = true)
	public Calendar getCalendar(long calendarId, User user) {
		// Session.get returns null for an unknown id instead of throwing, and the next check turns
		// that into an IllegalArgumentException.
		ExternalCalendar calendar = (ExternalCalendar) HibernateUtil.getSession().get(ExternalCalendar.class, calendarId);
		if (calendar == null) {
			throw new IllegalArgumentException("No external calendar " + calendarId);
		}
		// Ownership is matched by user-name string through String equals, so the match is
		// case-sensitive.
		if (!calendar.getOwner().equals(user.getUserName())) {
			throw new SecurityException("The calendar " + calendarId + " is not " + user.getUserName() + "'s");
		}
		return calendar;
	}
}
