/*
 * Reads process calendars on a user's behalf. getCalendar loads the calendar and returns it when
 * one of its shares reaches the user's name or one of his groups. Failing that, it returns the
 * calendar when the user is an administrator, and throws otherwise. getCalendarTranslation returns
 * the calendar's name passed through CalendarAccess.translate, or null.
 */
package com.valdador.pwfl.calendar.process.internal;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.process.ProcessCalendarShare;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarService;
import com.valdador.pwfl.calendar.support.CalendarAccess;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProcessCalendarServiceImpl implements ProcessCalendarService {

	@Override
	@Transactional(readOnly = true)
	public Calendar getCalendar(long calendarId, User user) {
		ProcessCalendar calendar = (ProcessCalendar) HibernateUtil.getSession().get(ProcessCalendar.class, calendarId);
		if (calendar == null) {
			throw new IllegalArgumentException("No process calendar " + calendarId);
		}
		List<String> groups = CalendarAccess.groupNames(user.getUserName());
		// Shares come from the package-level static helper of the share service and are ordered by
		// id. The first share that reaches the user ends the search, and the administrator lookup
		// runs only when no share matches.
		for (ProcessCalendarShare share : ProcessCalendarShareServiceImpl.sharesOf(calendarId)) {
			if (CalendarAccess.reaches(share.getUserName(), share.getGroupName(), user.getUserName(), groups)) {
				return calendar;
			}
		}
		if (Authorization.checkIsUserAdmin(user.getUserName())) {
			return calendar;
		}
		throw new SecurityException("The calendar " + calendarId + " is not shared with " + user.getUserName());
	}

	@Override
	@Transactional(readOnly = true)
	public String getCalendarTranslation(Long calendarId, TranslatedFieldType type) {
		ProcessCalendar calendar = (ProcessCalendar) HibernateUtil.getSession().get(ProcessCalendar.class, calendarId);
		// Only the NAME field is translated here; any other field type, like an unknown id, yields
		// null.
		if (calendar == null || type != TranslatedFieldType.NAME) {
			return null;
		}
		return CalendarAccess.translate(calendar.getName());
	}
}
