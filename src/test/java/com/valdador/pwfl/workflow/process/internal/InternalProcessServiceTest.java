/*
 * Drives one sample process through its review activity in a single engine transaction and checks
 * what checkIfCanOpen answers at each stage. The assignee gets the assignment, a user without one
 * gets AlreadyAccepted, and a user gets AlreadyAcceptingByAnotherUser once the assignee has
 * accepted. After completion even the assignee gets AlreadyAccepted. The steps must run in this
 * order, since each check depends on the state the previous step left.
 */
package com.valdador.pwfl.workflow.process.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAccepted;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAcceptingByAnotherUser;

import java.util.Collections;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.Test;

/** Who may open an activity of the engine stand-in's sample process (the mobile task screen, the simulation). */
public class InternalProcessServiceTest {

	private final InternalProcessService service = new InternalProcessService();

	@Test
	public void theAssigneeOpensTheActivityOthersAreRefusedByWhyTheyCannot() throws Exception {
		// Empty properties configure the engine before getInstance hands out a transaction.
		Shark.configure(new Properties());
		SharkTransaction t = Shark.getInstance().createTransaction();
		try {
			SharkConnection c = Shark.getInstance().getSharkConnection();
			c.connect(t, "tester", "", "PlusWorkflow", null);
			WfProcess p = c.createProcess(t, "sample", "sample_process");
			p.set_process_context(t, Collections.singletonMap("comment", "urgent"));
			p.start(t);
			// A count of 0 asks for every open activity; review is the first open activity after
			// start.
			WfActivity review = p.get_activities_in_state("open").get_next_n_sequence(0)[0];

			WfAssignment assignment = service.checkIfCanOpen(t, "tester", p.key(), review.key());
			assertEquals("tester", assignment.assignee(t).resource_key(t));
			try {
				service.checkIfCanOpen(t, "stranger", p.key(), review.key());
				fail("a user without an assignment opened the activity");
			} catch (AlreadyAccepted expected) {
			}
			// Accepting makes the assignment held by tester, which changes the refusal the
			// stranger gets.
			assignment.set_accepted_status(t, true);
			try {
				service.checkIfCanOpen(t, "stranger", p.key(), review.key());
				fail("a user opened an activity another user holds");
			} catch (AlreadyAcceptingByAnotherUser expected) {
			}
			review.set_process_context(t, Collections.singletonMap("decision", "accept"));
			review.complete(t);
			try {
				service.checkIfCanOpen(t, "tester", p.key(), review.key());
				fail("a completed activity was opened again");
			} catch (AlreadyAccepted expected) {
			}
			t.commit();
		} finally {
			// Release runs even when an assertion fails, so the transaction is never left open.
			t.release();
		}
	}
}
