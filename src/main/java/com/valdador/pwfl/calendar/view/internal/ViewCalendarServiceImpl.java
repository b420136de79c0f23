/*
 * Returns a view calendar only to its owner. An unknown id gives IllegalArgumentException and any
 * other user gets SecurityException. Unlike user calendars, no shares are consulted.
 */
package com.valdador.pwfl.calendar.view.internal;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.ViewCalendar;
import com.valdador.pwfl.calendar.view.api.ViewCalendarService;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ViewCalendarServiceImpl implements ViewCalendarService {

	@Override
	@Transactional(readOnly = true)
	public Calendar getCalendar(long calendarId, User user) {
		ViewCalendar calendar = (ViewCalendar) HibernateUtil.getSession().get(ViewCalendar.class, calendarId);
		if (calendar == null) {
			throw new IllegalArgumentException("No view calendar " + calendarId);
		}
		// String.equals makes the owner comparison exact and case-sensitive.
		if (!calendar.getOwner().equals(user.getUserName())) {
			throw new SecurityException("The calendar " + calendarId + " is not " + user.getUserName() + "'s");
		}
		return calendar;
	}
}
