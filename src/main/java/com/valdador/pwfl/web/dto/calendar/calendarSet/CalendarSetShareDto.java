package com.valdador.pwfl.web.dto.calendar.calendarSet;

/** A share of a calendar set: with a user (userId) or with a group (groupId). */
public record CalendarSetShareDto(Long id, String userId, String groupId) {
}
