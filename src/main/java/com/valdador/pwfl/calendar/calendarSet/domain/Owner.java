package com.valdador.pwfl.calendar.calendarSet.domain;

/** The user (by user name) who made a calendar set. */
public record Owner(String userId) {
}
