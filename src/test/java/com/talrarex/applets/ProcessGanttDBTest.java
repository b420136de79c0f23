/*
 * Starts the engine on its own schema once for the class, creates the tester user, and starts the
 * sample process with its review accepted inside the start callback, so the history holds a
 * finished review and the route activity after it. The first test calls GetProcessHistoryAction as
 * tester and reads the response bytes back through the applet's class filter. The second test
 * starts another sample, deletes its assignment rows over plain JDBC, and reads the history
 * directly. processId and db are static, set before any test runs and closed after all of them.
 */
package com.talrarex.applets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.talrarex.database.TestSchema;
import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.struts.action.GetProcessHistoryAction;
import com.talrarex.util.GanttData;
import com.talrarex.util.HistoryVariable;
import com.talrarex.util.EngineDb;
import com.talrarex.util.ProgramDb;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Collections;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The Gantt chart applet's data: GetProcessHistory.do serializes the process history as GanttData[], one per
 * activity, with the performer and the start and end in the format GantChart parses.
 */
public class ProcessGanttDBTest {

	/**
	 * The schema name keeps this class's tables apart from other test classes on the same
	 * database.
	 */
	private static final String SCHEMA = "test_gantt";
	/**
	 * Set once in the class setup and read by the first test; the second test starts a process of
	 * its own instead.
	 */
	private static String processId;
	private static EngineDb db;

	@BeforeClass
	public static void startAndReview() throws Exception {
		// The engine handle is kept so the teardown can close it.
		db = EngineDb.start(SCHEMA);
		// The first and last name given here are joined into the "Anna Tester" performer that the
		// first test expects on the review.
		Shark.getInstance().getAdminInterface().getUserGroupAdministration().createUser("Administrators", "tester", "x", "Anna", "Tester", null);
		// nobody delegated the sample's activities
		db.install("activityService", ProgramDb.idle(ActivityService.class));
		// The callback takes the first activity of the process's first sequence step and accepts
		// it with decision "reject"; the first test then expects a second history entry named
		// "Rejected".
		processId = EngineDb.startProcess("sample", "sample_process", null, (t, p) -> {
			// the review accepted as the task form does (AcceptActivity.do, /api/form/accept), not accepted before
			WfActivity review = p.get_sequence_step(t, 0)[0];
			// The acceptance is made as "tester" with action "accept", so the review's performer
			// becomes that user.
			new WfActivityManager(Collections.<String, Object>singletonMap("decision", "reject"), review.key(t), p.key(t),
					null, null, "tester", "accept").acceptActivitySequentially(t);
		});
	}

	@AfterClass
	public static void restore() throws Exception {
		// db stays null if EngineDb.start threw, so there is nothing to close then.
		if (db != null) {
			db.close();
		}
	}

	@Test
	public void theHistoryIsSentAsGanttDataOfEachActivity() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("tester");
		request.setParameter("processId", processId);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new GetProcessHistoryAction().execute(ProgramDb.mapping("welcome"), null, request, response);
		GanttData[] history;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(response.getContentAsByteArray()))) {
			in.setObjectInputFilter(GantChart.HISTORY_CLASSES); // read as the applet reads it
			history = (GanttData[]) in.readObject();
		}
		// Exactly two entries are expected: the accepted review and the route activity after it.
		assertEquals(2, history.length);
		assertEquals("Review", history[0].getSTaskName());
		assertEquals("Anna Tester", history[0].getSPerformer());
		// The start date itself is the assertion message, so a failure shows the value; a date
		// from 1970 would mean an unset time.
		assertFalse(history[0].getSStartDate(), history[0].getSStartDate().startsWith("1970"));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The end is parsed with the same pattern as the start and must not come before it; equal
		// times pass.
		assertFalse(sdf.parse(history[0].getSEndDate()).before(sdf.parse(history[0].getSStartDate())));
		assertEquals("Rejected", history[1].getSTaskName());
		// The route activity has no user, so its performer is null.
		assertNull(history[1].getSPerformer());
		// the route activity starts as it closes, not in 1970
		assertEquals(history[1].getSEndDate(), history[1].getSStartDate());
	}

	@Test
	public void aNotStartedActivityWithNoAssignmentStaysInTheHistory() throws Exception {
		// This second sample process is never accepted, so its first activity stays not started.
		String started = EngineDb.startSample();
		// A plain connection on this class's schema lets the test remove rows directly from the
		// engine's tables.
		try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
				PreparedStatement ps = c.prepareStatement("delete from assignmentstable where activityprocessid = ?")) {
			ps.setString(1, started);
			ps.executeUpdate();
		}
		// With its assignments gone, the not-started activity is still the one entry of this
		// process's history.
		assertEquals(1, HistoryVariable.getProcessHistory(started).length);
	}
}
