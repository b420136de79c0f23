/*
 * Stores replacements through a ReplacementService that is also installed as the
 * replacementService bean, then reads them back both through the service and through
 * ReplaceVariablesAction. Each test opens a transaction on HibernateUtil's session and rolls it
 * back, so no rows outlive the test. The class creates the schema and table before the tests and
 * drops them after. The second test checks that a duplicate of process, variable and type is
 * refused when flushed.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.struts.action.ReplaceVariablesAction;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.UserInfoType;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReplacementDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.service.ReplacementService;

/**
 * The replaced variables of process definitions, as the variable assignment actions keep and list them,
 * over the program's PostgreSQL in a schema of their own.
 */
public class ReplacementsDBTest {

    private static final String SCHEMA = "test_replacements";

    private static SessionFactory sessionFactory;
    private static TestBeans beans;
    /**
     * The same instance is called directly and installed as a bean, so the static action call
     * below and the test share it.
     */
    private static final ReplacementService service = new ReplacementService();

    @BeforeClass
    public static void connect() throws Exception {
        TestSchema.create(SCHEMA);
        Configuration cfg = TestSchema.configuration(SCHEMA, "create", Replacement.class);
        sessionFactory = TestSchema.sessionFactory(cfg);
        beans = TestBeans.install("replacementService", service);
    }

    @AfterClass
    public static void drop() throws Exception {
        // The bean is closed before the factory and schema are dropped. Its close runs even when
        // the factory was never built.
        if (beans != null) {
            beans.close();
        }
        if (sessionFactory == null) {
            return;
        }
        sessionFactory.close();
        TestSchema.drop(SCHEMA);
    }

    private static void save(String process, String variable, UserInfoType type) {
        service.save(Replacement.builder().processDefId(process).variableId(variable).type(type).build());
    }

    @Test
    public void theProcessListsOnlyItsOwnReplacementsAndOneIsFoundByVariableAndType() {
        Session session = HibernateUtil.getSession();
        // Every save below runs inside this transaction, and each test rolls it back at the end.
        session.beginTransaction();
        save("proc_a", "manager", UserInfoType.USERNAME);
        save("proc_a", "managerMail", UserInfoType.EMAIL);
        save("proc_b", "manager", UserInfoType.USERNAME);

        List<ReplacementDto> listed = ReplaceVariablesAction.getReplacements("proc_a");
        // Only the two proc_a rows are listed, in the order they were saved; the proc_b row is
        // left out.
        assertEquals(2, listed.size());
        assertEquals("manager", listed.get(0).getVariableId());
        assertEquals(UserInfoType.EMAIL, listed.get(1).getType());
        assertEquals("proc_a", service.getReplacement("proc_a", "manager", UserInfoType.USERNAME).getProcessDefId());
        // No FULLNAME replacement was stored for manager, so the lookup returns null.
        assertNull(service.getReplacement("proc_a", "manager", UserInfoType.FULLNAME));
        session.getTransaction().rollback();
    }

    @Test
    public void theSameVariableAndTypeCannotBeStoredTwiceForAProcess() {
        Session session = HibernateUtil.getSession();
        session.beginTransaction();
        save("proc_c", "owner", UserInfoType.FULLNAME);
        try {
            save("proc_c", "owner", UserInfoType.FULLNAME);
            // flush forces the inserts now, so the duplicate is refused inside the try. fail
            // throws an AssertionError, which the RuntimeException catch does not take, so a
            // stored duplicate still fails the test.
            session.flush();
            fail("a second replacement of the same variable and type was stored");
        } catch (RuntimeException expected) {
            session.getTransaction().rollback();
        }
    }
}
