/*
 * Lists, adds and removes process calendar shares. Adding and deleting both check first that the
 * caller is an administrator. Adding then requires an existing calendar and a target that
 * CalendarAccess accepts, and it runs a duplicate check against the calendar's current shares.
 * sharesOf is the single query for a calendar's shares, and ProcessCalendarServiceImpl calls it
 * directly.
 */
package com.valdador.pwfl.calendar.process.internal;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.process.ProcessCalendarShare;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarShareService;
import com.valdador.pwfl.calendar.support.CalendarAccess;

import java.util.List;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProcessCalendarShareServiceImpl implements ProcessCalendarShareService {

	@Override
	@Transactional(readOnly = true)
	public List<ProcessCalendarShare> getProcessCalendarSharesForCalendar(long calendarId) {
		return sharesOf(calendarId);
	}

	@Override
	@Transactional
	public long addProcessCalendarShare(ProcessCalendarShare share, User user) {
		checkAdmin(user);
		// The null check comes before get, so a missing calendar id gets the same
		// IllegalArgumentException as an unknown one.
		if (share.getCalendarId() == null || HibernateUtil.getSession().get(ProcessCalendar.class, share.getCalendarId()) == null) {
			throw new IllegalArgumentException("No process calendar " + share.getCalendarId());
		}
		CalendarAccess.checkShareTarget(share.getUserName(), share.getGroupName());
		// checkNotSharedYet receives the calendar's current shares together with the two getters
		// that read their user and group names.
		CalendarAccess.checkNotSharedYet(share.getUserName(), share.getGroupName(), sharesOf(share.getCalendarId()),
				ProcessCalendarShare::getUserName, ProcessCalendarShare::getGroupName);
		// save returns the generated identifier, which is cast to Long to match the id field and
		// then unboxed for the long result.
		return (Long) HibernateUtil.getSession().save(share);
	}

	@Override
	@Transactional
	public void deleteProcessCalendarShare(long shareId, User user) {
		checkAdmin(user);
		ProcessCalendarShare share = (ProcessCalendarShare) HibernateUtil.getSession().get(ProcessCalendarShare.class, shareId);
		if (share == null) {
			throw new IllegalArgumentException("No calendar share " + shareId);
		}
		HibernateUtil.getSession().delete(share);
	}

	private static void checkAdmin(User user) {
		if (!Authorization.checkIsUserAdmin(user.getUserName())) {
			throw new SecurityException("Only an administrator shares process calendars");
		}
	}

	@SuppressWarnings("unchecked")
	static List<ProcessCalendarShare> sharesOf(long calendarId) {
		return HibernateUtil.getSession().createCriteria(ProcessCalendarShare.class)
				.add(Restrictions.eq("calendarId", calendarId))
				.addOrder(Order.asc("id"))
				.list();
	}
}
