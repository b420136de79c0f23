/*
 * Builds one month of the user's calendar. execute picks the month from the parameters, falling
 * back to the current one, and reads the user's work list through ShowWorkListAction.readWorkList.
 * days then places each item into a map keyed by ISO date that holds every day of that month. The
 * request also gets the month as text and the previous and next months for paging.
 */
package com.talrarex.struts.action;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The calendar of the logged-in user: the days of one month (parameters year and month, 1-12;
 * else the current month) with the user's open tasks on the day they reached their state.
 */
public class ShowCalendarAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("welcome");
		}
		String username = (String) session.getAttribute("username");
		YearMonth month = YearMonth.now();
		String year = request.getParameter("year");
		String monthNo = request.getParameter("month");
		// Both parameters must be non-empty and digits only; a sign, a space or a missing value
		// keeps the current month.
		if (StringUtils.isNumeric(year) && StringUtils.isNumeric(monthNo) && StringUtils.isNotEmpty(year)
				&& StringUtils.isNotEmpty(monthNo)) {
			int m = Integer.parseInt(monthNo);
			// A month number outside 1-12, such as 13, keeps the current month instead of reaching
			// YearMonth.of.
			if (m >= 1 && m <= 12) {
				month = YearMonth.of(Integer.parseInt(year), m);
			}
		}
		request.setAttribute("month", month.toString());
		request.setAttribute("previousMonth", month.minusMonths(1));
		request.setAttribute("nextMonth", month.plusMonths(1));
		request.setAttribute("days", days(month, ShowWorkListAction.readWorkList(session, username)));
		return mapping.findForward("showCalendar");
	}

	/** Every day of the month (ISO date) with the tasks of that day, in date order. */
	static Map<String, List<ShowWorkListAction.WorkItem>> days(YearMonth month, List<ShowWorkListAction.WorkItem> items) {
		// Keys of the form yyyy-MM-dd sort as text in date order, so the TreeMap lists the days
		// from the first to the last.
		Map<String, List<ShowWorkListAction.WorkItem>> days = new TreeMap<String, List<ShowWorkListAction.WorkItem>>();
		for (int d = 1; d <= month.lengthOfMonth(); d++) {
			days.put(month.atDay(d).toString(), new ArrayList<ShowWorkListAction.WorkItem>());
		}
		for (ShowWorkListAction.WorkItem item : items) {
			// Items without a since time appear on no day.
			if (item.getSince() == null) {
				continue;
			}
			// The day is the date of the since time in the server's default time zone.
			LocalDate day = new java.sql.Timestamp(item.getSince().getTime()).toLocalDateTime().atZone(ZoneId.systemDefault()).toLocalDate();
			List<ShowWorkListAction.WorkItem> list = days.get(day.toString());
			// An item whose day lies outside the chosen month finds no key and is dropped.
			if (list != null) {
				list.add(item);
			}
		}
		return days;
	}
}
