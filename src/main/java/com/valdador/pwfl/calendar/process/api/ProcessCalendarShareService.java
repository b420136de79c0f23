package com.valdador.pwfl.calendar.process.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.process.ProcessCalendarShare;

import java.util.List;

/**
 * Shares of process calendars with users or groups; only an administrator shares them.
 */
public interface ProcessCalendarShareService {

	List<ProcessCalendarShare> getProcessCalendarSharesForCalendar(long calendarId);

	/** Stores the share and returns its id. */
	long addProcessCalendarShare(ProcessCalendarShare share, User user);

	void deleteProcessCalendarShare(long shareId, User user);
}
