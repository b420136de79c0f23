package com.valdador.pwfl.calendar.calendarSet.domain;

import java.util.Optional;

/**
 * Calendars of several kinds that a user groups under one name, to show them together; it may be shared
 * through a link. A new set has no id until it is stored.
 */
public final class CalendarSet {

	private final CalendarSetId id;
	private final Name name;
	private final Owner owner;
	private final Calendars calendars;
	private final Optional<ShareLinkId> shareLinkId;

	/** A new, unsaved set. */
	public CalendarSet(Name name, Owner owner, Calendars calendars, Optional<ShareLinkId> shareLinkId) {
		this(null, name, owner, calendars, shareLinkId);
	}

	public CalendarSet(CalendarSetId id, Name name, Owner owner, Calendars calendars, Optional<ShareLinkId> shareLinkId) {
		this.id = id;
		this.name = name;
		this.owner = owner;
		this.calendars = calendars;
		this.shareLinkId = shareLinkId;
	}

	public CalendarSetId id() {
		return id;
	}

	public Name name() {
		return name;
	}

	public Owner owner() {
		return owner;
	}

	public Calendars calendars() {
		return calendars;
	}

	public Optional<ShareLinkId> shareLinkId() {
		return shareLinkId;
	}
}
