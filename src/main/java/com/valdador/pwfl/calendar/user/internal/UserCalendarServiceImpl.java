/*
 * Opens user calendars for reading. A calendar is returned to its owner, or to a user reached by
 * one of its shares, either by name or through one of his groups; anyone else gets a
 * SecurityException. Shares are read through the package-level query of the share implementation.
 * Translation covers the calendar's name only.
 */
package com.valdador.pwfl.calendar.user.internal;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.support.CalendarAccess;
import com.valdador.pwfl.calendar.user.UserCalendarShare;
import com.valdador.pwfl.calendar.user.api.UserCalendarService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserCalendarServiceImpl implements UserCalendarService {

	@Override
	@Transactional(readOnly = true)
	public Calendar getCalendar(long calendarId, User user) {
		UserCalendar calendar = (UserCalendar) HibernateUtil.getSession().get(UserCalendar.class, calendarId);
		if (calendar == null) {
			throw new IllegalArgumentException("No user calendar " + calendarId);
		}
		// The owner is tested first, so the owner's reads need no group query.
		if (calendar.getOwner().equals(user.getUserName())) {
			return calendar;
		}
		// Group names are loaded once for all the shares of the calendar.
		List<String> groups = CalendarAccess.groupNames(user.getUserName());
		// Any share that reaches the user is enough; the permission level is not looked at, so a
		// VIEW_ONLY share also grants reading.
		for (UserCalendarShare share : UserCalendarShareServiceImpl.sharesOf(calendarId)) {
			if (CalendarAccess.reaches(share.getUserName(), share.getGroupName(), user.getUserName(), groups)) {
				return calendar;
			}
		}
		throw new SecurityException("The calendar " + calendarId + " is not shared with " + user.getUserName());
	}

	@Override
	@Transactional(readOnly = true)
	public String getCalendarTranslation(Long calendarId, TranslatedFieldType type) {
		UserCalendar calendar = (UserCalendar) HibernateUtil.getSession().get(UserCalendar.class, calendarId);
		// Only NAME is translated; DESCRIPTION or any other type returns null, the same as a
		// missing calendar.
		if (calendar == null || type != TranslatedFieldType.NAME) {
			return null;
		}
		return CalendarAccess.translate(calendar.getName());
	}
}
