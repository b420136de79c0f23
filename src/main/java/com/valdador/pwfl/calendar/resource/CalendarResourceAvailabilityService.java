package com.valdador.pwfl.calendar.resource;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.event.Event;
import com.valdador.pwfl.calendar.processReservation.ProcessReservation;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Whether a calendar resource is booked during a period: by an event (any occurrence of a recurrent one)
 * that names the resource, or by a process reservation of it.
 */
@Service
@Transactional(readOnly = true)
public class CalendarResourceAvailabilityService {

	/**
	 * @param eventExclusion the event being edited, left out of the check (may be null)
	 */
	public boolean isResourceOccupiedDuringInterval(Long resourceId, Period period, CalendarResourceCheckEventExclusion eventExclusion) {
		for (Event occurrence : getEventOccurrences(resourceId, period)) {
			if (eventExclusion == null || !eventExclusion.excludes(occurrence)) {
				return true;
			}
		}
		return !getReservations(resourceId, period).isEmpty();
	}

	/** The occurrences of the events that book the resource and share time with the period. */
	@SuppressWarnings("unchecked")
	public List<Event> getEventOccurrences(Long resourceId, Period period) {
		List<Event> events = HibernateUtil.getSession()
				.createQuery("select e from Event e where :resourceId in elements(e.resources) order by e.startDateTimeUTC, e.id")
				.setParameter("resourceId", resourceId)
				.list();
		List<Event> occurrences = new ArrayList<>();
		for (Event event : events) {
			occurrences.addAll(event.occurrencesDuring(period));
		}
		return occurrences;
	}

	/** The process reservations of the resource that share time with the period. */
	@SuppressWarnings("unchecked")
	public List<ProcessReservation> getReservations(Long resourceId, Period period) {
		List<ProcessReservation> reservations = HibernateUtil.getSession()
				.createQuery("from ProcessReservation where calendarResourceId = :resourceId order by startDateTimeUtc, id")
				.setParameter("resourceId", resourceId)
				.list();
		List<ProcessReservation> found = new ArrayList<>();
		for (ProcessReservation reservation : reservations) {
			LocalDateTime[] span = Period.span(reservation.isAllDay(), reservation.getStartDateTimeUtc(), reservation.getEndDateTimeUtc());
			if (period.overlaps(span[0], span[1])) {
				found.add(reservation);
			}
		}
		return found;
	}
}
