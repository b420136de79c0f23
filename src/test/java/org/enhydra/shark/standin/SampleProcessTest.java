/*
 * Runs the sample package on an engine configured with empty properties. It checks the loaded
 * definition, then starts processes as tester and drives the single review activity to rejection,
 * to acceptance, or to a completion that is rolled back. startSample and review each open, commit
 * and release their own transaction, so the assertions after them read committed state.
 * rollbackUndoesTheReview instead keeps its work uncommitted and checks that rollback restores the
 * process state, its variables, the activity and the locks.
 */
package org.enhydra.shark.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Year;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.InvalidData;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped sample package run through the engine stand-in, as the program's start configures it. */
public class SampleProcessTest {

    @BeforeClass
    public static void configure() {
        Shark.configure(new Properties());
    }

    /**
     * Sets comment before start, so it is already in the context when the process runs; the
     * returned process is read later through calls that take no transaction.
     */
    private static WfProcess startSample() throws Exception {
        SharkTransaction t = Shark.getInstance().createTransaction();
        try {
            SharkConnection c = Shark.getInstance().getSharkConnection();
            c.connect(t, "tester", "", "PlusWorkflow", null);
            WfProcess p = c.createProcess(t, "sample", "sample_process");
            p.set_process_context(t, Collections.singletonMap("comment", "urgent"));
            p.start(t);
            t.commit();
            return p;
        } finally {
            t.release();
        }
    }

    private static WfActivity openReview(WfProcess p) throws Exception {
        // A count of 0 asks for every open activity, and exactly one is expected.
        WfActivity[] open = p.get_activities_in_state("open").get_next_n_sequence(0);
        assertEquals(1, open.length);
        // An activity key does not name its definition, so the admin interface maps it to the
        // definition id.
        assertEquals("review", Shark.getInstance().getAdminInterface().getAdminMisc().getActivityDefinitionId(p.key(), open[0].key()));
        return open[0];
    }

    /** Accepts the review as the requester, decides, and completes it in one transaction. */
    private static void review(WfProcess p, String decision) throws Exception {
        SharkTransaction t = Shark.getInstance().createTransaction();
        try {
            WfActivity review = openReview(p);
            // A count of 0 asks for all assignments; only the starting user is expected to hold
            // one.
            WfAssignment[] as = review.get_sequence_assignment(t, 0);
            assertEquals(1, as.length);
            assertEquals("tester", as[0].assignee(t).resource_key(t));
            // Acceptance moves review to open.running, which is checked before the decision is
            // set.
            as[0].set_accepted_status(t, true);
            assertEquals("open.running", review.state(t));
            review.set_process_context(t, Collections.singletonMap("decision", decision));
            review.complete(t);
            t.commit();
        } finally {
            t.release();
        }
    }

    @Test
    public void sampleIsLoadedWithItsVariables() throws Exception {
        Package pkg = Shark.getInstance().getAdminInterface().getPackageAdministration().getXMLInterface().getPackageById("sample");
        WorkflowProcess wp = pkg.getWorkflowProcess("sample_process");
        DataField df = wp.getDataField("document_number");
        // The SUBTYPE attribute TEXT is expected to map the field to a Java String.
        assertEquals("TEXT", df.getExtendedAttributes().getFirstExtendedAttributeForName("SUBTYPE").getVValue());
        assertEquals(String.class.getName(), df.getDataType().getJavaType());
        // One transition is taken on accept, the other is the otherwise route that a reject
        // follows.
        assertEquals(2, wp.getActivity("review").getOutgoingTransitions().size());
    }

    @Test
    public void rejectedReviewFollowsOtherwise() throws Exception {
        WfProcess p = startSample();
        Map<?, ?> ctx = p.process_context();
        assertEquals("urgent", ctx.get("comment"));
        // The mask comes from the definition's default; its <yyyy> is expected to become the
        // current year once the numbering application runs.
        assertEquals("SMP/<yyyy>", ctx.get("number_mask"));
        try {
            // Setting a variable the process does not declare is refused with InvalidData.
            p.set_process_context(Collections.singletonMap("no_such_variable", "x"));
            fail("an undeclared variable was set");
        } catch (InvalidData expected) {
            // the definition declares no such variable
        }
        review(p, "reject");
        assertEquals("closed.completed", p.state());
        // Rejection skips numbering, so document_number keeps its empty default.
        assertEquals("", p.process_context().get("document_number"));
        // Two steps were taken: the review and the rejected route after it.
        assertEquals(2, p.get_sequence_step(0).length);
    }

    @Test
    public void acceptedReviewRunsTheNumberingApplication() throws Exception {
        boolean present;
        try {
            Class.forName("com.valdador.client.utils.GenerateNumber");
            present = true;
        } catch (ClassNotFoundException e) {
            present = false;
        }
        // Assume marks the test skipped, not failed, when the numbering class is absent.
        Assume.assumeTrue("GenerateNumber is not in the build yet", present);
        WfProcess p = startSample();
        review(p, "accept");
        assertEquals("SMP/" + Year.now(), p.process_context().get("document_number"));
        assertEquals("closed.completed", p.state());
    }

    @Test
    public void rollbackUndoesTheReview() throws Exception {
        WfProcess p = startSample();
        SharkTransaction t = Shark.getInstance().createTransaction();
        try {
            WfActivity review = openReview(p);
            review.set_process_context(t, Collections.singletonMap("decision", "reject"));
            review.complete(t);
            // Inside the transaction the process already reads as completed.
            assertEquals("closed.completed", p.state(t));
            t.rollback();
        } finally {
            t.release();
        }
        // After rollback the process runs again, and the decision is back at its empty default.
        assertEquals("open.running", p.state());
        assertEquals("", p.process_context().get("decision"));
        // Review was never accepted in this test, so it returns to not started rather than
        // running.
        assertEquals("open.not_running.not_started", openReview(p).state());
        assertFalse(p.get_activities_in_state("open").how_many() == 0);
        // t is already released here, and no locks are expected to remain for it.
        assertTrue(Shark.getInstance().getEngine().lockMaster.getLocks(t).isEmpty());
    }
}
