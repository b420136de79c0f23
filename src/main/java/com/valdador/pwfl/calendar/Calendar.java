package com.valdador.pwfl.calendar;

/**
 * A calendar that a user sees: his own calendar, a process calendar, a view calendar or an external one.
 */
public interface Calendar {

	Long getId();

	String getName();

	String getColor();
}
