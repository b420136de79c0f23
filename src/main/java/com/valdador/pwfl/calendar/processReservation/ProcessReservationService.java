package com.valdador.pwfl.calendar.processReservation;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.resource.CalendarResource;
import com.valdador.pwfl.calendar.resource.CalendarResourceAvailabilityService;
import com.valdador.pwfl.calendar.resource.CalendarResourceOverlappingEventsOptions;
import com.valdador.pwfl.calendar.resource.CalendarResourceService;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reservations of calendar resources made by processes. A resource that never allows overlapping bookings
 * refuses a reservation for a time it is already booked; an inactive resource takes none.
 */
@Service
@Transactional
public class ProcessReservationService {

	@Autowired
	private CalendarResourceService calendarResourceService;

	@Autowired
	private CalendarResourceAvailabilityService availabilityService;

	/**
	 * @return the new reservation's id
	 * @throws IllegalArgumentException for an unknown or inactive resource, a missing bound or an end before the start
	 * @throws IllegalStateException when the resource allows no overlapping bookings and is booked then
	 */
	public long createReservation(String processId, Long calendarResourceId, boolean allDay, LocalDateTime startDateTimeUtc,
			LocalDateTime endDateTimeUtc, String nameTemplate) {
		if (processId == null || processId.isBlank()) {
			throw new IllegalArgumentException("A reservation needs the process id");
		}
		if (startDateTimeUtc == null || endDateTimeUtc == null || endDateTimeUtc.isBefore(startDateTimeUtc)) {
			throw new IllegalArgumentException("Invalid reservation time: " + startDateTimeUtc + " - " + endDateTimeUtc);
		}
		CalendarResource resource = calendarResourceService.getCalendarResource(calendarResourceId);
		if (!resource.isActive()) {
			throw new IllegalArgumentException("The calendar resource " + calendarResourceId + " is inactive");
		}
		if (resource.getAllowOverlappingEvents() == CalendarResourceOverlappingEventsOptions.NEVER) {
			Period period = new Period(allDay, startDateTimeUtc.atOffset(ZoneOffset.UTC), endDateTimeUtc.atOffset(ZoneOffset.UTC));
			if (availabilityService.isResourceOccupiedDuringInterval(calendarResourceId, period, null)) {
				throw new IllegalStateException("The calendar resource " + calendarResourceId + " is already booked then");
			}
		}
		ProcessReservation reservation = new ProcessReservation();
		reservation.setProcessId(processId);
		reservation.setCalendarResourceId(calendarResourceId);
		reservation.setAllDay(allDay);
		reservation.setStartDateTimeUtc(startDateTimeUtc);
		reservation.setEndDateTimeUtc(endDateTimeUtc);
		reservation.setNameTemplate(nameTemplate);
		return (Long) HibernateUtil.getSession().save(reservation);
	}

	/** @throws IllegalArgumentException when no reservation has that id */
	public void deleteReservation(long id) {
		ProcessReservation reservation = (ProcessReservation) HibernateUtil.getSession().get(ProcessReservation.class, id);
		if (reservation == null) {
			throw new IllegalArgumentException("No process reservation " + id);
		}
		HibernateUtil.getSession().delete(reservation);
	}

	/**
	 * The reservations of the resource that share time with [from, to) (UTC); a missing bound leaves that
	 * side open.
	 */
	@Transactional(readOnly = true)
	public long countReservationsByResourceAndPeriod(Long resourceId, LocalDateTime fromDateTimeUtc, LocalDateTime toDateTimeUtc) {
		@SuppressWarnings("unchecked")
		List<ProcessReservation> reservations = HibernateUtil.getSession()
				.createQuery("from ProcessReservation where calendarResourceId = :resourceId")
				.setParameter("resourceId", resourceId)
				.list();
		return reservations.stream().filter(reservation -> {
			LocalDateTime[] span = Period.span(reservation.isAllDay(), reservation.getStartDateTimeUtc(), reservation.getEndDateTimeUtc());
			boolean startsBeforeTheEnd = toDateTimeUtc == null || span[0].isBefore(toDateTimeUtc);
			boolean endsAfterTheStart = fromDateTimeUtc == null || span[1].isAfter(fromDateTimeUtc)
					|| span[0].equals(span[1]) && !span[0].isBefore(fromDateTimeUtc);
			return startsBeforeTheEnd && endsAfterTheStart;
		}).count();
	}
}
