/*
 * Starts a database schema with the two SQL scripts and the ActivityStatus mapping, points the
 * Shark workflow engine at it, and creates and starts one sample_process as user "tester" with the
 * variable comment set to "urgent". The keys of that process and of its first open activity go to
 * static fields, and the database too is shared by every test, so rows one test saves stay for the
 * others. The controller is assembled by hand: ActivityServiceImpl gets a query executor and is
 * wrapped in a Spring AOP proxy with a TransactionInterceptor, the other collaborators are set by
 * reflection, and init is called last. Each request goes through MockMvc with "tester" in a fresh
 * session.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.TestSchema;
import com.talrarex.database.workflow.activities.ActivityStatus;
import com.talrarex.database.workflow.activities.ActivityStatusType;
import com.talrarex.util.ProgramDb;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.QueryExecutorImpl;
import com.valdador.pwfl.workflow.process.internal.ProcessServiceImpl;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.internal.ActivityServiceImpl;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;
import com.valdador.pwfl.workflow.activity.sequential.cache.activities.SequentialActivityUserActivitiesMapper;
import com.valdador.pwfl.workflow.activity.util.UserActivityMapper;

import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.orm.hibernate4.HibernateTransactionManager;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.annotation.AnnotationTransactionAttributeSource;
import org.springframework.transaction.interceptor.TransactionInterceptor;

/**
 * The task lists of /activities/advanced over the sample process run through the engine stand-in: the
 * starter's open activity (page, count and process types by state), and an activity whose acceptation the user wrote.
 */
public class AdvancedActivityControllerDBTest {

    private static final String SCHEMA = "test_lists";
    private static ProgramDb db;
    private static MockMvc mvc;
    private static String processId;
    private static String activityId;

    @BeforeClass
    public static void start() throws Exception {
        // ActivityStatus is the one entity class given, the type the second test saves through
        // db.save.
        db = ProgramDb.start(SCHEMA, new Class<?>[] { ActivityStatus.class }, new String[0],
                new String[] { "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql" });
        Shark.configure(TestSchema.sharkProperties(SCHEMA));
        // One engine transaction covers creating, filling and starting the process; the finally
        // releases it even if a step throws.
        SharkTransaction t = Shark.getInstance().createTransaction();
        try {
            SharkConnection c = Shark.getInstance().getSharkConnection();
            // Connects as "tester", the user whose lists the tests read, with an empty password.
            c.connect(t, "tester", "", "PlusWorkflow", null);
            // Package "sample", definition "sample_process", the id the process-type asserts
            // expect.
            WfProcess p = c.createProcess(t, "sample", "sample_process");
            // This variable shows up as "comment":"urgent" in the JSON list and as "comment:
            // urgent" in the CSV export.
            p.set_process_context(t, Collections.singletonMap("comment", "urgent"));
            p.start(t);
            // Committed before the keys are read and the tests run, so the controller's own
            // database reads can see the process.
            t.commit();
            processId = p.key();
            // Takes the first element of the open-activity array; the list asserts expect it to be
            // the "Review" activity.
            WfActivity a = p.get_activities_in_state("open").get_next_n_sequence(0)[0];
            activityId = a.key();
        } finally {
            t.release();
        }

        // The executor reads through the same session factory the schema was started with.
        QueryExecutorImpl queries = new QueryExecutorImpl();
        queries.setSessionFactory(db.sessionFactory);
        ActivityServiceImpl service = new ActivityServiceImpl();
        // The field is set by its name "qu", so renaming it in ActivityServiceImpl breaks this
        // test only at run time.
        ReflectionTestUtils.setField(service, "qu", queries);
        HibernateTransactionManager tm = TestSchema.transactionManager(db.sessionFactory);
        // The proxy runs each call through the TransactionInterceptor, which reads the service's
        // @Transactional annotations; it implements the service's interfaces, which is why it is
        // cast to ActivityService and not to ActivityServiceImpl.
        ProxyFactory proxy = new ProxyFactory(service);
        proxy.addAdvice(new TransactionInterceptor(tm, new AnnotationTransactionAttributeSource()));

        AdvancedActivityController controller = new AdvancedActivityController();
        ReflectionTestUtils.setField(controller, "activityService", (ActivityService) proxy.getProxy());
        ReflectionTestUtils.setField(controller, "userActivityMapper", new UserActivityMapper());
        ReflectionTestUtils.setField(controller, "sequentialActivityCache", new SequentialActivityCache());
        ReflectionTestUtils.setField(controller, "sequentialActivityUserActivitiesMapper", new SequentialActivityUserActivitiesMapper());
        ReflectionTestUtils.setField(controller, "cacheFactory", new CacheFactory());
        ReflectionTestUtils.setField(controller, "exportService", new ExportService());
        ReflectionTestUtils.setField(controller, "processService", new ProcessServiceImpl());
        // The same transaction manager as the service's, so both work on one session factory.
        ReflectionTestUtils.setField(controller, "transactionWrapper", new TransactionWrapper(tm));
        ReflectionTestUtils.setField(controller, "messageHelper", new MessageHelperBean());
        // No container calls init here, so it is invoked by reflection, and only after every field
        // above is set.
        ReflectionTestUtils.invokeMethod(controller, "init");
        mvc = MockMvcBuilders.standaloneSetup(controller).build();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Resets the engine to empty properties once the class is done.
        Shark.configure(new Properties());
        // db is still null when start failed before ProgramDb.start returned.
        if (db != null) {
            db.close();
        }
    }

    /**
     * Each call gets a new session holding username "tester"; the path is appended to
     * /activities/advanced/ and the result comes back without its status checked.
     */
    private static MvcResult get(String path) throws Exception {
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("username", "tester");
        return mvc.perform(MockMvcRequestBuilders.get("/activities/advanced/" + path).session(session)
                .accept(MediaType.APPLICATION_JSON)).andReturn();
    }

    @Test
    public void listsAndCountsTheOpenActivitiesOfTheUserByState() throws Exception {
        // Worked example: the started Review activity, not yet begun, has status OPEN_NOT_STARTED,
        // so the open list totals 1, the "new" count is 1 and the "running" count is 0.
        String json = get("my/open/open?start=0&limit=10").getResponse().getContentAsString();
        assertTrue(json, json.contains("\"total\":1"));
        assertTrue(json, json.contains("\"activityId\":\"" + activityId + "\""));
        assertTrue(json, json.contains("\"activityName\":\"Review\"") && json.contains("\"status\":\"OPEN_NOT_STARTED\""));
        assertTrue(json, json.contains("\"comment\":\"urgent\"") && json.contains("\"assignees\":[\"tester\"]"));
        assertEquals("1", get("my/open/new/count").getResponse().getContentAsString());
        assertEquals("0", get("my/open/running/count").getResponse().getContentAsString());
        // Filtering by a definition other than sample_process leaves nothing to count.
        assertEquals("0", get("my/open/open/count?processDefinitionIds=other_process").getResponse().getContentAsString());
        // "closed" is not a state the open list accepts, and the controller answers 400.
        assertEquals(400, get("my/open/closed").getResponse().getStatus());
        json = get("my/open/new/processTypes").getResponse().getContentAsString();
        // The "new" process types hold sample_process with its name "Sample process"; the
        // "running" ones are an empty JSON array.
        assertTrue(json, json.startsWith("[{") && json.contains("\"processDefId\":\"sample_process\"") && json.contains("\"name\":\"Sample process\""));
        assertEquals("[]", get("my/open/running/processTypes").getResponse().getContentAsString());
    }

    @Test
    public void listsTheActivitiesWhoseAcceptationTheUserWroteByItsStatus() throws Exception {
        // An ActivityStatus row for tester on the started activity with SUCCESSFUL's status code;
        // it stays in the schema for the class's other tests.
        db.save(new ActivityStatus(processId, activityId, "tester", new Date(), ActivityStatusType.SUCCESSFUL.getStatusCode(), true,
                null, null, null));
        // The finished list shows it as FINISHED_SUCCESSFUL; the failed count is 0 and the
        // all-finished count is 1.
        String json = get("my/finished/successful?start=0&limit=10").getResponse().getContentAsString();
        assertTrue(json, json.contains("\"total\":1") && json.contains("\"status\":\"FINISHED_SUCCESSFUL\""));
        assertTrue(json, json.contains("\"processId\":\"" + processId + "\""));
        assertEquals("0", get("my/finished/failed/count").getResponse().getContentAsString());
        assertEquals("1", get("my/finished/finished/count").getResponse().getContentAsString());
    }

    /** The open list as CSV, read anew; then the two-step export of rows the client posts (stored, read once by their id). */
    @Test
    public void exportsTheOpenListAndPostedRows() throws Exception {
        // The GET export takes the live list, so the process and activity names, the variable as
        // "comment: urgent" and the assignee all appear.
        String csv = get("my/open/open/export/csv").getResponse().getContentAsString();
        assertTrue(csv, csv.contains("Sample process") && csv.contains("Review") && csv.contains("comment: urgent") && csv.contains("tester"));

        // Posting rows answers a JSON string holding a URI whose id parameter names the stored
        // rows.
        String uri = mvc.perform(MockMvcRequestBuilders.post("/activities/advanced/my/open/open/export/csv")
                .contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
                .content("[{\"processName\":\"Posted process\",\"activityName\":\"Check\",\"activityDate\":0,"
                        + "\"assignees\":[\"anna\"],\"processFields\":{\"amount\":\"12\"}}]"))
                .andReturn().getResponse().getContentAsString();
        // Keeps what follows "?id=" and drops the JSON string's quotes; a body ending in ?id=7"
        // gives 7.
        String id = uri.substring(uri.indexOf("?id=") + 4).replace("\"", "");
        // That id gives only the posted rows: field "amount: 12", assignee "anna", and nothing
        // from the live list.
        csv = get("my/open/open/export/csv?id=" + id).getResponse().getContentAsString();
        assertTrue(csv, csv.contains("Posted process") && csv.contains("amount: 12") && csv.contains("anna") && !csv.contains("Sample process"));
    }
}
