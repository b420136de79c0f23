package com.valdador.pwfl.calendar.calendarSet.domain.share;

/** A calendar set shared with the members of one group (by group name). */
public record Group(String groupId) implements ShareTarget {
}
