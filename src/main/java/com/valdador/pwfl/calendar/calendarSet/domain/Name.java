package com.valdador.pwfl.calendar.calendarSet.domain;

/** A calendar set's name. */
public record Name(String name) {
}
