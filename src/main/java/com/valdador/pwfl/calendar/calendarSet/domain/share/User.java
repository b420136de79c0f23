package com.valdador.pwfl.calendar.calendarSet.domain.share;

/** A calendar set shared with one user (by user name). */
public record User(String userId) implements ShareTarget {
}
