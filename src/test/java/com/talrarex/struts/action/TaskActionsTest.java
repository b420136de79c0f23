/*
 * Configures the engine with empty properties and starts one sample_process as "tester" once for
 * the class, with "comment" set to "urgent" in its context. The first open activity is kept as the
 * task under test. Tests call actions directly with mappings of plain named forwards and requests
 * whose session carries the user. They check that the task list shows the task to its user only
 * and that opening the task is refused for another user or an unknown process.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

/** The task list and the opening of a task, on the shipped sample process run by the engine stand-in. */
public class TaskActionsTest {

	/**
	 * The process and task are shared by both tests and never closed here.
	 */
	private static WfProcess process;
	private static WfActivity review;

	@BeforeClass
	public static void startSample() throws Exception {
		Shark.configure(new Properties());
		SharkTransaction t = Shark.getInstance().createTransaction();
		try {
			SharkConnection c = Shark.getInstance().getSharkConnection();
			c.connect(t, "tester", "", "PlusWorkflow", null);
			process = c.createProcess(t, "sample", "sample_process");
			// The context is set before `start`, so the value is present from the first activity
			// on.
			process.set_process_context(t, Collections.singletonMap("comment", "urgent"));
			process.start(t);
			t.commit();
		} finally {
			t.release();
		}
		// Read after commit, so the open activity is the process's first task.
		review = process.get_activities_in_state("open").get_next_n_sequence(0)[0];
	}

	/**
	 * Each name becomes a forward to "/name" without redirect.
	 */
	private static ActionMapping mapping(String... forwards) {
		ActionMapping mapping = new ActionMapping();
		for (String f : forwards) {
			mapping.addForwardConfig(new ActionForward(f, "/" + f, false));
		}
		return mapping;
	}

	/**
	 * The context names "admin" as the engine administrator, and the session holds the user the
	 * action reads.
	 */
	private static MockHttpServletRequest request(String username) {
		MockServletContext context = new MockServletContext();
		context.addInitParameter("Shark_admin_username", "admin");
		MockHttpSession session = new MockHttpSession(context);
		session.setAttribute("username", username);
		MockHttpServletRequest request = new MockHttpServletRequest(context);
		request.setSession(session);
		return request;
	}

	@Test
	public void workListHoldsTheUsersTask() throws Exception {
		MockHttpServletRequest request = request("tester");
		ActionForward f = new ShowWorkListAction().execute(mapping("showWorkList", "welcome"), null, request,
				new MockHttpServletResponse());
		assertEquals("showWorkList", f.getName());
		// The action marks a successful audit on the request.
		assertEquals(Boolean.TRUE, request.getAttribute("auditSuccess"));
		@SuppressWarnings("unchecked")
		List<ShowWorkListAction.WorkItem> items = (List<ShowWorkListAction.WorkItem>) request.getAttribute("workList");
		boolean found = false;
		for (ShowWorkListAction.WorkItem item : items) {
			// Both the task key and the process key must match on the same item.
			found |= item.getActivityId().equals(review.key()) && item.getProcessKey().equals(process.key());
		}
		assertTrue(found);
		// A user with no tasks gets an empty list rather than a missing attribute.
		MockHttpServletRequest other = request("nobody");
		new ShowWorkListAction().execute(mapping("showWorkList", "welcome"), null, other, new MockHttpServletResponse());
		assertTrue(((List<?>) other.getAttribute("workList")).isEmpty());
	}

	@Test
	public void taskOfAnotherUserIsRefused() throws Exception {
		ProcesActivityAction action = new ProcesActivityAction();
		// The process and activity are set on the action's fields directly, so this call does not
		// depend on request parameters.
		action.m_processKey = process.key();
		action.m_activityId = review.key();
		MockHttpServletRequest request = request("intruder");
		ActionForward f = action.execute(mapping("showActivity", "showMessage", "welcome"), null, request,
				new MockHttpServletResponse());
		assertEquals("showMessage", f.getName());
		// A refused user gets "showMessage" and no task variables.
		assertEquals(null, request.getAttribute("variables"));
		MockHttpServletRequest unknown = request("tester");
		// A fresh action takes the ids from request parameters, and a process key that does not
		// exist is refused in the same way.
		unknown.setParameter("processKey", "no_such_process");
		unknown.setParameter("activityId", review.key());
		assertEquals("showMessage", new ProcesActivityAction().execute(mapping("showActivity", "showMessage", "welcome"),
				null, unknown, new MockHttpServletResponse()).getName());
	}
}
