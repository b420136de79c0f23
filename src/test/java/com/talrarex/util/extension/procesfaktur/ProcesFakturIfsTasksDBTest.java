/*
 * Runs two automatic invoice-process tasks through the workflow engine and checks the process
 * variables and comments they leave on failure. The class setup creates a schema, binds it as both
 * the outside datasource and the "dataSource" bean, and installs the program's services as
 * proxies. The comment service records each comment into a shared list. run starts a process of
 * the test package, whose first activity is the task, and returns the process variables. The list
 * is cleared before every test, so each count covers only the task just run.
 */
package com.talrarex.util.extension.procesfaktur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.TestSchema;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The invoice process's automatic tasks that work on the outside IFS database, run by the engine stand-in's tool
 * agent as tool activities of a test package (src/test/resources/xpdl/procesfaktur-ifs-test.xpdl), the IFS datasource
 * being a test schema ({@link IfsDatabase}). A failed run leaves its reason as a comment on the task and sends the
 * invoice back.
 */
public class ProcesFakturIfsTasksDBTest {

    private static final String SCHEMA = "test_pf_ifs_tasks";
    private static SessionFactory sessionFactory;
    private static TestBeans beans;
    /**
     * Filled by the comment-service proxy, and cleared before each test.
     */
    private static final List<Comment> comments = new ArrayList<Comment>();

    @BeforeClass
    public static void setUp() throws Exception {
        TestSchema.create(SCHEMA);
        PGSimpleDataSource ds = TestSchema.bindDataSource(SCHEMA);
        Configuration cfg = TestSchema.configuration(SCHEMA, "create").addResource("hbm/ProcessTypesTable.hbm.xml");
        sessionFactory = TestSchema.sessionFactory(cfg);
        IfsDatabase.bind(ds);
        // Apart from the comment service, the services give empty answers: no documents, an empty
        // document class, no SQL results. An empty document list is the cause of the verification
        // failure that the first test expects.
        beans = TestBeans.install("dataSource", ds,
                "commentService", proxy(CommentService.class, "createComment", args -> comments.add((Comment) args[0]) ? 1L : null),
                "documentFinder", proxy(DocumentFinder.class, "getDocumentsFromActivity", args -> Collections.emptyList()),
                "documentClassService", proxy(DocumentClassService.class, "getDocumentClass", args -> new DocumentClass()),
                "sqlFinder", proxy(SQLFinder.class, "find", args -> Collections.emptyList()));
        Properties p = new Properties();
        p.setProperty("PackagesToLoad", "classpath:xpdl/procesfaktur-ifs-test.xpdl");
        // Loads the test package from the classpath into the engine.
        Shark.configure(p);
    }

    interface Answer {
        Object answer(Object[] args);
    }

    /** A service that answers the one method and nothing else. */
    private static <T> T proxy(Class<T> type, String method, Answer answer) {
        // Any other method of the interface answers null; for a method returning a primitive,
        // unboxing that null throws a NullPointerException.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (p, m, args) -> m.getName().equals(method) ? answer.answer(args) : null));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The engine is reset first, and the schema is dropped last, after everything that used it
        // is closed.
        Shark.configure(new Properties());
        IfsDatabase.unbind();
        if (beans != null) {
            beans.close();
        }
        if (sessionFactory != null) {
            sessionFactory.close();
        }
        TestSchema.drop(SCHEMA);
    }

    @Before
    public void clear() {
        comments.clear();
    }

    /** Starts the process, whose first activity is the task; its variables after the task ran. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> run(String processDefId) throws Exception {
        SharkTransaction t = Shark.getInstance().createTransaction();
        WfProcess p;
        try {
            SharkConnection c = Shark.getInstance().getSharkConnection();
            c.connect(t, "tester", "", "PlusWorkflow", null);
            // Creates a process of the given definition in the test package; its first activity is
            // the tool activity under test.
            p = c.createProcess(t, "kopex_ifs", processDefId);
            p.start(t);
            t.commit();
        } finally {
            // The transaction is released even when connecting, creating or committing throws.
            t.release();
        }
        // The first open activity being "Next" shows that the task finished and the process moved
        // on.
        assertEquals("Next", p.get_activities_in_state("open").get_next_n_sequence(0)[0].name());
        return p.process_context();
    }

    @Test
    public void electronicInvoiceWithoutAnAttachedDocumentGoesBackToRegistration() throws Exception {
        Map<String, Object> variables = run("weryfikacja");
        assertEquals("uzupelnienie_danych_lub_rejestracja", variables.get("Action"));
        assertEquals("W rejestracji", variables.get("status"));
        assertEquals(1, comments.size());
        assertEquals("Wystąpił błąd podczas weryfikacji danych z faktury. Komunikat błędu: Lista dokumentów podłączonych do procesu jest pusta..",
                comments.get(0).getComment());
    }

    @Test
    public void bookingThatIfsRefusesGoesBackForCorrection() throws Exception {
        Map<String, Object> variables = run("ksiegowanie");
        assertEquals("poprawa_bledu_ksiegowego", variables.get("Action"));
        assertEquals("Zatwierdzona", variables.get("status"));
        assertEquals(1, comments.size());
        // Only the message prefix is fixed; the rest comes from the outside database's refusal.
        assertTrue(comments.get(0).getComment(), comments.get(0).getComment().startsWith("Wystąpił błąd podczas księgowania faktury."));
    }
}
