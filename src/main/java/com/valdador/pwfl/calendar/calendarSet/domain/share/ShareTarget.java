package com.valdador.pwfl.calendar.calendarSet.domain.share;

/** Whom a calendar set is shared with: one user or one group. */
public sealed interface ShareTarget permits User, Group {
}
