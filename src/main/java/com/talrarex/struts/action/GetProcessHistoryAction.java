package com.talrarex.struts.action;

import com.talrarex.util.GanttData;
import com.talrarex.util.HistoryVariable;

import java.io.ObjectOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The history of a process (processId) for the Gantt chart applet (GantChart): one GanttData per activity of the
 * process history (task name, performer, start and end as "yyyy-MM-dd HH:mm:ss" or "n/a"), written as a serialized
 * GanttData[], which the applet reads with an ObjectInputStream.
 */
public class GetProcessHistoryAction extends Action {

	private static final Logger log = Logger.getLogger(GetProcessHistoryAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("welcome");
		}
		String processId = request.getParameter("processId");
		log.debug("process history of " + processId);
		HistoryVariable[] history = HistoryVariable.getProcessHistory(processId);
		GanttData[] data = new GanttData[history.length];
		for (int i = 0; i < data.length; i++) {
			data[i] = new GanttData();
			data[i].setSTaskName(history[i].getActname());
			data[i].setSPerformer(history[i].getActivityPerformer());
			data[i].setSStartDate(history[i].getActivityStartTime());
			data[i].setSEndDate(history[i].getActivityFinishTime());
		}
		response.setContentType("application/octet-stream");
		try (ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream())) {
			out.writeObject(data);
		}
		return null;
	}
}
