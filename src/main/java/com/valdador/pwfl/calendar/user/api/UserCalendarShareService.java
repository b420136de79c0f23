package com.valdador.pwfl.calendar.user.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.user.UserCalendarShare;

import java.util.List;

/**
 * Shares of user calendars with other users or groups; only a calendar's owner shares it.
 */
public interface UserCalendarShareService {

	List<UserCalendarShare> getUserCalendarSharesForCalendar(long calendarId);

	/** Stores the share and returns its id. */
	long addUserCalendarShare(UserCalendarShare share, User user);

	void deleteUserCalendarShare(long shareId, User user);
}
