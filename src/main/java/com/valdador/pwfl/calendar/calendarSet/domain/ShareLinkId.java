package com.valdador.pwfl.calendar.calendarSet.domain;

/** The id of the link through which a calendar set is shared. */
public record ShareLinkId(String shareLinkId) {
}
