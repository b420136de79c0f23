package com.talrarex.struts.action;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The statistics of the logged-in user's tasks: per process, how many open tasks the user has and
 * how many of them the user has taken up (accepted), with the totals.
 */
public class StatsFormAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("welcome");
		}
		String username = (String) session.getAttribute("username");
		List<ShowWorkListAction.WorkItem> items = ShowWorkListAction.readWorkList(session, username);
		request.setAttribute("stats", count(items));
		int accepted = 0;
		for (ShowWorkListAction.WorkItem item : items) {
			if (item.isAccepted()) {
				accepted++;
			}
		}
		request.setAttribute("total", items.size());
		request.setAttribute("totalAccepted", accepted);
		return mapping.findForward("showStats");
	}

	/** Per process name: {open tasks, accepted tasks}. */
	static Map<String, int[]> count(List<ShowWorkListAction.WorkItem> items) {
		Map<String, int[]> stats = new TreeMap<String, int[]>();
		for (ShowWorkListAction.WorkItem item : items) {
			String name = item.getProcessName() != null ? item.getProcessName() : item.getProcessKey();
			int[] c = stats.computeIfAbsent(name, k -> new int[2]);
			c[0]++;
			if (item.isAccepted()) {
				c[1]++;
			}
		}
		return stats;
	}
}
