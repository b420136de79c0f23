package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.support.LocalDateTimeConverter;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

/**
 * A calendar event: in a user's calendar (calendarId; null for the owner's own calendar), with participants
 * (user names) and the calendar resources it books. Times are UTC. A recurrent event repeats by its RFC 5545
 * rule (recurrencePattern, e.g. "FREQ=WEEKLY;BYDAY=MO") from its start, each occurrence lasting durationMinutes;
 * its end date-time, when set, is the last moment an occurrence may start.
 */
@Entity
@Table(name = "pwfl_calendar_event")
@Getter
@Setter
@NoArgsConstructor
public class Event {

	/** Stops expanding a rule without an end after this many occurrences. */
	private static final int MAX_OCCURRENCES = 10000;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	private Long calendarId;

	/** The user name of whoever made the event. */
	private String owner;

	private String title;

	@Column(length = 4000)
	private String description;

	private boolean allDay;

	@Convert(converter = LocalDateTimeConverter.class)
	private LocalDateTime startDateTimeUTC;

	@Convert(converter = LocalDateTimeConverter.class)
	private LocalDateTime endDateTimeUTC;

	private boolean recurrent;

	private String recurrencePattern;

	private Long durationMinutes;

	private String timeZone;

	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "pwfl_calendar_event_participant", joinColumns = @JoinColumn(name = "event_id"))
	@Column(name = "user_name")
	private Set<String> participants = new HashSet<>();

	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "pwfl_calendar_event_resource", joinColumns = @JoinColumn(name = "event_id"))
	@Column(name = "resource_id")
	private Set<Long> resources = new HashSet<>();

	/**
	 * The event's occurrences that share time with the period, as copies of the event that carry each
	 * occurrence's own start and end (a non-recurrent event: itself, when it overlaps).
	 *
	 * @throws IllegalStateException when the stored rule is no RFC 5545 rule
	 */
	public List<Event> occurrencesDuring(Period period) {
		List<Event> found = new ArrayList<>();
		if (!recurrent || recurrencePattern == null || recurrencePattern.isBlank()) {
			LocalDateTime[] span = Period.span(allDay, startDateTimeUTC, endDateTimeUTC);
			if (period.overlaps(span[0], span[1])) {
				found.add(this);
			}
			return found;
		}
		Duration length = Duration.ofMinutes(durationMinutes != null ? durationMinutes : 0);
		RecurrenceRule rule;
		try {
			rule = new RecurrenceRule(recurrencePattern);
		} catch (InvalidRecurrenceRuleException e) {
			throw new IllegalStateException("The event " + id + " has an invalid recurrence rule: " + recurrencePattern, e);
		}
		RecurrenceRuleIterator it = rule.iterator(startDateTimeUTC.toInstant(ZoneOffset.UTC).toEpochMilli(), TimeZone.getTimeZone("UTC"));
		for (int n = 0; it.hasNext() && n < MAX_OCCURRENCES; n++) {
			LocalDateTime start = LocalDateTime.ofEpochSecond(it.nextMillis() / 1000, 0, ZoneOffset.UTC);
			if (!start.isBefore(period.getEndUtc()) || endDateTimeUTC != null && start.isAfter(endDateTimeUTC)) {
				break;
			}
			LocalDateTime end = start.plus(length);
			// an all-day occurrence covers its start date through the date its length reaches into
			LocalDateTime[] span = Period.span(allDay, start, allDay && end.isAfter(start) ? end.minusNanos(1) : end);
			if (period.overlaps(span[0], span[1])) {
				found.add(occurrence(start, end));
			}
		}
		return found;
	}

	/** A copy of the event for one occurrence, with that occurrence's start and end. */
	public Event occurrence(LocalDateTime start, LocalDateTime end) {
		Event copy = new Event();
		copy.id = id;
		copy.calendarId = calendarId;
		copy.owner = owner;
		copy.title = title;
		copy.description = description;
		copy.allDay = allDay;
		copy.startDateTimeUTC = start;
		copy.endDateTimeUTC = end;
		copy.recurrent = recurrent;
		copy.recurrencePattern = recurrencePattern;
		copy.durationMinutes = durationMinutes;
		copy.timeZone = timeZone;
		copy.participants = new HashSet<>(participants);
		copy.resources = new HashSet<>(resources);
		return copy;
	}
}
