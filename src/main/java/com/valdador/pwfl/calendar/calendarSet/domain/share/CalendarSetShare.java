package com.valdador.pwfl.calendar.calendarSet.domain.share;

import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;

/** One share of a calendar set with a user or a group. */
public record CalendarSetShare(CalendarSetShareId id, CalendarSetId calendarSetId, ShareTarget shareTarget) {
}
