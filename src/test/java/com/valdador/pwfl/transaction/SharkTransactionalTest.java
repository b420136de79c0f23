/*
 * Starts a small annotation-driven Spring context holding the Shark transaction manager and a
 * Worker, and calls the Worker through the proxy the context builds for it. create commits a
 * process with a comment. changeAndFail changes that comment and throws a checked exception; the
 * test then checks that the comment survived and that no transaction is left active. Shark is
 * configured before each context starts, and the context is closed after each test.
 */
package com.valdador.pwfl.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * {@link SharkTransactional} as the program's Spring context applies it: the method runs in a
 * Shark transaction of the Shark transaction manager, committed on return and rolled back on any
 * exception, checked ones included.
 */
public class SharkTransactionalTest {

    /**
     * The annotated methods are public and not final, so the class-based proxy can override them
     * and wrap each call in a Shark transaction.
     */
    public static class Worker {

        @Autowired
        private SharkTransactionManager manager;

        @SharkTransactional
        public WfProcess create() throws Exception {
            // The transaction is the one the proxy opened around this call; getSharkTransaction
            // throws when no such call is running.
            SharkTransaction st = manager.getSharkTransaction();
            SharkConnection c = Shark.getInstance().getSharkConnection();
            c.connect(st, "tester", "", "PlusWorkflow", null);
            WfProcess p = c.createProcess(st, "sample", "sample_process");
            c.disconnect(st);
            // The comment is written in the same transaction as the creation, so the commit on
            // return makes both visible.
            p.set_process_context(st, Collections.singletonMap("comment", "created"));
            return p;
        }

        @SharkTransactional
        public void changeAndFail(WfProcess p) throws Exception {
            p.set_process_context(manager.getSharkTransaction(), Collections.singletonMap("comment", "changed"));
            // Plain Spring rollback rules would commit on a checked exception; the comment
            // assertion after this call is what catches that.
            throw new Exception("checked failure");
        }
    }

    /**
     * proxyTargetClass makes Spring proxy Worker by subclassing, as it implements no interface;
     * getBean(Worker.class) then returns that proxy.
     */
    @Configuration
    @EnableTransactionManagement(proxyTargetClass = true)
    static class Context {

        /**
         * Named by SharkTransactionManager.BEAN_NAME, so a lookup by that name gets this instance.
         */
        @Bean(name = SharkTransactionManager.BEAN_NAME)
        public SharkTransactionManagerImpl sharkTransactionManager() {
            return new SharkTransactionManagerImpl();
        }

        @Bean
        public Worker worker() {
            return new Worker();
        }
    }

    private AnnotationConfigApplicationContext context;

    @Before
    public void start() {
        Properties p = new Properties();
        p.setProperty("TransactionManagerClassName", "com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory");
        // Configured before the context is built, so the engine is set up before any bean is
        // created.
        Shark.configure(p);
        context = new AnnotationConfigApplicationContext(Context.class);
    }

    @After
    public void stop() {
        context.close();
    }

    @Test
    public void checkedExceptionRollsBack() throws Exception {
        Worker worker = context.getBean(Worker.class);
        WfProcess p = worker.create();
        assertNotNull(p);
        assertEquals("created", p.process_context().get("comment"));
        try {
            worker.changeAndFail(p);
            fail("the failure was swallowed");
        } catch (Exception expected) {
            // The message shows that the Worker's own checked exception came out of the proxy.
            assertEquals("checked failure", expected.getMessage());
        }
        // The comment is still the value create committed, because the change made in the failing
        // call was rolled back.
        assertEquals("created", p.process_context().get("comment"));
        assertFalse(context.getBean(SharkTransactionManager.class).isSharkTransactionActive());
    }
}
