/*
 * Gathers the calendars a user can open and the bookings of one calendar resource. getCalendars
 * joins the user's own user, view and external calendars with the user calendars shared with him
 * or his groups. It then adds every process calendar for an administrator, or only the shared ones
 * for anyone else. getEventsForResourceByPeriod checks that the user may view the resource. It
 * then returns the resource's event occurrences in the period, followed by its process
 * reservations turned into Event objects. Both methods run in the class-level read-only
 * transaction.
 */
package com.valdador.pwfl.calendar.internal;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.api.CalendarFacade;
import com.valdador.pwfl.calendar.event.Event;
import com.valdador.pwfl.calendar.process.ProcessCalendarShare;
import com.valdador.pwfl.calendar.processReservation.ProcessReservation;
import com.valdador.pwfl.calendar.resource.CalendarResourceAvailabilityService;
import com.valdador.pwfl.calendar.resource.CalendarResourceService;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourcePermissionException;
import com.valdador.pwfl.calendar.support.CalendarAccess;
import com.valdador.pwfl.calendar.user.UserCalendarShare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class CalendarFacadeImpl implements CalendarFacade {

	@Autowired
	private CalendarResourceService calendarResourceService;

	@Autowired
	private CalendarResourceAvailabilityService availabilityService;

	@Override
	@SuppressWarnings("unchecked")
	public List<Calendar> getCalendars(User user) {
		Session session = HibernateUtil.getSession();
		String userName = user.getUserName();
		List<String> groups = CalendarAccess.groupNames(userName);
		// A user with no groups still gets a one-element list, so the "in (:groups)" clause always
		// has a value to bind.
		List<String> groupsOrNone = groups.isEmpty() ? Collections.singletonList("") : groups;

		// The LinkedHashSet keeps the order in which calendars are added, starting with the owned
		// user calendars by name and then id. The session returns one instance per row, so a
		// calendar that is both owned and shared is kept only once.
		Set<Calendar> calendars = new LinkedHashSet<>(session
				.createQuery("from UserCalendar where owner = :owner order by name, id")
				.setParameter("owner", userName).list());
		calendars.addAll(session.createQuery("from ViewCalendar where owner = :owner order by name, id").setParameter("owner", userName).list());
		calendars.addAll(session.createQuery("from ExternalCalendar where owner = :owner order by name, id").setParameter("owner", userName).list());
		List<UserCalendarShare> userShares = session
				.createQuery("from UserCalendarShare where userName = :user or groupName in (:groups) order by id")
				.setParameter("user", userName).setParameterList("groups", groupsOrNone).list();
		for (UserCalendarShare share : userShares) {
			// A share may name a calendar id with no row; get then returns null and that share is
			// skipped.
			UserCalendar calendar = (UserCalendar) session.get(UserCalendar.class, share.getCalendarId());
			if (calendar != null) {
				calendars.add(calendar);
			}
		}
		// Administrators see every process calendar whether or not it is shared; other users see
		// only those shared with their name or one of their groups.
		if (Authorization.checkIsUserAdmin(userName)) {
			calendars.addAll(session.createQuery("from ProcessCalendar order by name, id").list());
		} else {
			List<ProcessCalendarShare> processShares = session
					.createQuery("from ProcessCalendarShare where userName = :user or groupName in (:groups) order by id")
					.setParameter("user", userName).setParameterList("groups", groupsOrNone).list();
			for (ProcessCalendarShare share : processShares) {
				ProcessCalendar calendar = (ProcessCalendar) session.get(ProcessCalendar.class, share.getCalendarId());
				if (calendar != null) {
					calendars.add(calendar);
				}
			}
		}
		return new ArrayList<>(calendars);
	}

	@Override
	public List<Event> getEventsForResourceByPeriod(Long resourceId, User user, Period period) {
		// Administrators skip the resource check. For other users, hasAccessToViewResource also
		// throws IllegalArgumentException when no resource has the id.
		if (!Authorization.checkIsUserAdmin(user.getUserName()) && !calendarResourceService.hasAccessToViewResource(user, resourceId)) {
			throw new CalendarResourcePermissionException();
		}
		// The list is copied because reservation events are appended to it below.
		List<Event> events = new ArrayList<>(availabilityService.getEventOccurrences(resourceId, period));
		for (ProcessReservation reservation : availabilityService.getReservations(resourceId, period)) {
			Event event = new Event();
			// The title is the reservation's name template when one is set, and the process id
			// otherwise.
			event.setTitle(reservation.getNameTemplate() != null ? reservation.getNameTemplate() : reservation.getProcessId());
			event.setAllDay(reservation.isAllDay());
			event.setStartDateTimeUTC(reservation.getStartDateTimeUtc());
			event.setEndDateTimeUTC(reservation.getEndDateTimeUtc());
			// These events are built only for the result and are not saved here; they carry the
			// resource id so the caller sees which resource they book.
			event.getResources().add(resourceId);
			events.add(event);
		}
		return events;
	}
}
