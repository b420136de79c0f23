/*
 * Exercises SharkTransactionTemplate over a SharkTransactionManagerImpl. The tests cover commit of
 * a callback's work, rollback and rethrow when the callback throws, a nested execute joining the
 * outer transaction, and refusal to hand out a Shark transaction outside any. Two tests first
 * create a sample process in a committed transaction of its own. They then change its context in a
 * later transaction and read it back once that transaction ended, to see what persisted.
 */
package com.valdador.pwfl.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;

import java.util.Collections;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.Before;
import org.junit.Test;
import org.springframework.transaction.UnexpectedRollbackException;

/**
 * The Shark transaction manager and template over the engine stand-in, configured with the
 * program's transaction factory as the listener configures it.
 */
public class SharkTransactionTemplateTest {

    private SharkTransactionManagerImpl manager;
    private SharkTransactionTemplate template;

    /**
     * Shark is configured before each test with the factory class named by
     * TransactionManagerClassName. A fresh manager and template are made each time, so no
     * transaction state carries between tests.
     */
    @Before
    public void configure() {
        Properties p = new Properties();
        p.setProperty("TransactionManagerClassName", "com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory");
        Shark.configure(p);
        manager = new SharkTransactionManagerImpl();
        template = new SharkTransactionTemplate(manager);
    }

    /**
     * Connects, creates a process from the identifiers sample and sample_process, and disconnects,
     * all inside the given transaction; the returned process object is used after the connection
     * is gone.
     */
    private static WfProcess createSample(SharkTransaction st) throws Exception {
        SharkConnection c = Shark.getInstance().getSharkConnection();
        c.connect(st, "tester", "", "PlusWorkflow", null);
        WfProcess p = c.createProcess(st, "sample", "sample_process");
        c.disconnect(st);
        return p;
    }

    @Test
    public void workOfTheCallbackIsCommitted() throws Exception {
        // Creation and the context change share one transaction, so the comment read afterwards
        // comes back only if the commit kept both.
        WfProcess p = template.execute((st, status) -> {
            WfProcess created = createSample(st);
            created.set_process_context(st, Collections.singletonMap("comment", "urgent"));
            return created;
        });
        assertEquals("urgent", p.process_context().get("comment"));
        assertFalse(manager.isSharkTransactionActive());
    }

    @Test
    public void failingCallbackRollsBackAndRethrows() throws Exception {
        // The process is committed in its own transaction, so the later rollback can only undo the
        // context change.
        WfProcess p = template.execute((st, status) -> createSample(st));
        IllegalStateException failure = new IllegalStateException("stop");
        try {
            template.execute((st, status) -> {
                p.set_process_context(st, Collections.singletonMap("comment", "changed"));
                throw failure;
            });
            fail("the callback's exception was swallowed");
        } catch (IllegalStateException e) {
            assertSame(failure, e);
        }
        // The rolled-back change leaves the comment at the empty string a new sample process
        // carries.
        assertEquals("", p.process_context().get("comment"));
        // No transaction may stay bound once execute has rethrown.
        assertFalse(manager.isSharkTransactionActive());
    }

    @Test
    public void innerWorkJoinsAndItsFailureRollsBackTheWhole() throws Exception {
        WfProcess p = template.execute((st, status) -> createSample(st));
        try {
            template.execute((outer, status) -> {
                p.set_process_context(outer, Collections.singletonMap("comment", "outer"));
                try {
                    // A nested execute on the same thread joins the running transaction, so the
                    // inner callback receives the very same SharkTransaction object.
                    template.execute((inner, innerStatus) -> {
                        assertSame(outer, inner);
                        // The inner failure marks the shared transaction rollback-only, and
                        // catching it in the outer callback does not clear that mark.
                        throw new IllegalArgumentException("inner fails");
                    });
                } catch (IllegalArgumentException expected) {
                    // the outer work goes on, but the transaction is marked for rollback
                }
                return null;
            });
            // Reaching this line would mean the outer commit went through despite the rollback
            // mark.
            fail("a transaction marked for rollback was committed");
        } catch (UnexpectedRollbackException expected) {
            // the outer commit rolls back instead
        }
        // The outer change is gone too, since the whole joined transaction was rolled back.
        assertEquals("", p.process_context().get("comment"));
    }

    @Test(expected = IllegalStateException.class)
    public void noSharkTransactionOutsideTransactionalWork() {
        // With no execute around it there is no bound transaction, and the manager throws rather
        // than returning null.
        manager.getSharkTransaction();
    }
}
