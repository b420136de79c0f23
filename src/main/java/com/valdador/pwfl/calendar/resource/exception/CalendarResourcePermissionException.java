package com.valdador.pwfl.calendar.resource.exception;

/**
 * The user may not see the calendar resource: it is not shared with him, his groups, or a group of
 * resources that holds it.
 */
public class CalendarResourcePermissionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CalendarResourcePermissionException() {
		super("No permission to the calendar resource");
	}
}
