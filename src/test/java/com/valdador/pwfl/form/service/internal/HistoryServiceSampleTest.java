/*
 * Drives one sample process through the workflow engine to a rejected review, then checks what
 * HistoryServiceImpl reports for it. The class setup sets the engine's user properties and then
 * installs TestBeans; the class teardown closes those beans. The helper opens its own transaction,
 * connects as tester, then creates and starts the process. It accepts and completes the open
 * review with a reject decision and commits before it returns the process key. The test reads the
 * history twice: once in full, and once with false passed, which the assertions expect to drop one
 * of the two entries.
 */
package com.valdador.pwfl.form.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.form.dto.history.HistoryDto;
import com.valdador.pwfl.util.TestBeans;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The history of a sample process after its review was rejected, read from the engine stand-in (the history
 * endpoint is tried through the dispatcher in PlusWorkflowListenerTest).
 */
public class HistoryServiceSampleTest {
	private static TestBeans beans;

	@BeforeClass
	public static void configure() {
		// the engine users of the program's default configuration
		Properties p = new Properties();
		p.setProperty("SchedulerToolAgent.sharkUsername", "admin");
		p.setProperty("SchedulerToolAgent.sharkPassword", "admin");
		p.setProperty("DEFAULT_ADMINISTRATOR_USERNAME", "admin");
		p.setProperty("DEFAULT_ADMINISTRATOR_PASSWORD", "admin");
		// Configured before the beans are installed and before any Shark.getInstance call in the
		// helper; the scheduler agent and the default administrator get the same admin
		// credentials.
		Shark.configure(p);
		beans = TestBeans.install();
	}

	@AfterClass
	public static void restore() {
		beans.close();
	}

	private static String rejectedSample() throws Exception {
		SharkTransaction t = Shark.getInstance().createTransaction();
		try {
			SharkConnection c = Shark.getInstance().getSharkConnection();
			c.connect(t, "tester", "", "PlusWorkflow", null);
			WfProcess p = c.createProcess(t, "sample", "sample_process");
			p.start(t);
			// Takes the first of the open activities, which the helper treats as the review; an
			// empty sequence would throw ArrayIndexOutOfBoundsException here.
			WfActivity review = p.get_activities_in_state(t, "open").get_next_n_sequence(t, 0)[0];
			// Accepts the review's first assignment for the connected user, tester, who is the
			// performer the test later expects.
			review.get_sequence_assignment(t, 0)[0].set_accepted_status(t, true);
			review.set_process_context(t, Collections.singletonMap("decision", "reject"));
			review.complete(t);
			// Committed before the key is returned; the release in finally runs whether or not the
			// commit is reached.
			t.commit();
			return p.key();
		} finally {
			t.release();
		}
	}

	@Test
	public void historyListsTheTasksWithTheirPerformerAndLeavesOutSystemTasksOnRequest() throws Exception {
		String processId = rejectedSample();
		HistoryServiceImpl service = new HistoryServiceImpl();

		List<HistoryDto> all = service.getForProcess(processId);
		// The full history has two entries: the completed review first, and one more that the call
		// with false leaves out.
		assertEquals(2, all.size());
		HistoryDto review = all.get(0);
		assertEquals("Review", review.getActivityName());
		assertEquals("tester", review.getPerformer());
		assertFalse(review.getStartDate().isEmpty());
		assertFalse(review.getFinishDate().isEmpty());
		// The dates are compared as strings, so this holds only while their format sorts in time
		// order.
		assertTrue(review.getStartDate().compareTo(review.getFinishDate()) <= 0);

		List<HistoryDto> withoutSystem = service.getForProcess(processId, false);
		assertEquals(1, withoutSystem.size());
		assertEquals("Review", withoutSystem.get(0).getActivityName());
	}
}
