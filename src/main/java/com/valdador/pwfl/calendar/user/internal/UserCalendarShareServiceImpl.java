/*
 * Lists, adds and deletes shares of user calendars. Adding and deleting both go through
 * ownedCalendar, so only the calendar's owner changes its shares, while listing makes no owner
 * check. sharesOf is package-visible because UserCalendarServiceImpl also uses it to decide who
 * may read a calendar.
 */
package com.valdador.pwfl.calendar.user.internal;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.support.CalendarAccess;
import com.valdador.pwfl.calendar.user.UserCalendarShare;
import com.valdador.pwfl.calendar.user.api.UserCalendarShareService;

import java.util.List;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserCalendarShareServiceImpl implements UserCalendarShareService {

	@Override
	@Transactional(readOnly = true)
	public List<UserCalendarShare> getUserCalendarSharesForCalendar(long calendarId) {
		return sharesOf(calendarId);
	}

	@Override
	@Transactional
	public long addUserCalendarShare(UserCalendarShare share, User user) {
		// Runs before any check on the target, so an unknown calendar or a non-owner fails first.
		// Only its exceptions matter here; the returned calendar is unused.
		ownedCalendar(share.getCalendarId(), user);
		CalendarAccess.checkShareTarget(share.getUserName(), share.getGroupName());
		// A share naming the owner himself is refused, but a group share whose group includes the
		// owner is allowed.
		if (user.getUserName().equals(share.getUserName())) {
			throw new IllegalArgumentException("The owner does not share a calendar with himself");
		}
		// The new target is compared with this calendar's existing shares by user name and by
		// group name.
		CalendarAccess.checkNotSharedYet(share.getUserName(), share.getGroupName(), sharesOf(share.getCalendarId()),
				UserCalendarShare::getUserName, UserCalendarShare::getGroupName);
		// save returns the generated id as a Serializable, which is cast to Long and unboxed to
		// the long result.
		return (Long) HibernateUtil.getSession().save(share);
	}

	@Override
	@Transactional
	public void deleteUserCalendarShare(long shareId, User user) {
		UserCalendarShare share = (UserCalendarShare) HibernateUtil.getSession().get(UserCalendarShare.class, shareId);
		if (share == null) {
			throw new IllegalArgumentException("No calendar share " + shareId);
		}
		// Ownership is checked against the calendar of the stored share, not against any id the
		// caller supplies.
		ownedCalendar(share.getCalendarId(), user);
		HibernateUtil.getSession().delete(share);
	}

	/** The calendar, when the user owns it: only the owner changes its shares. */
	private static UserCalendar ownedCalendar(Long calendarId, User user) {
		// A null calendar id is treated like an unknown one and reported with the same exception.
		UserCalendar calendar = calendarId == null ? null : (UserCalendar) HibernateUtil.getSession().get(UserCalendar.class, calendarId);
		if (calendar == null) {
			throw new IllegalArgumentException("No user calendar " + calendarId);
		}
		if (!calendar.getOwner().equals(user.getUserName())) {
			throw new SecurityException("Only the owner shares the calendar " + calendarId);
		}
		return calendar;
	}

	@SuppressWarnings("unchecked")
	static List<UserCalendarShare> sharesOf(long calendarId) {
		return HibernateUtil.getSession().createCriteria(UserCalendarShare.class)
				.add(Restrictions.eq("calendarId", calendarId))
				.addOrder(Order.asc("id"))
				.list();
	}
}
