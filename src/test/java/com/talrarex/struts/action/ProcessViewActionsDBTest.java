package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.struts.form.ProcessHistoryForm;
import com.talrarex.util.HistoryVariable;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.form.service.internal.HistoryServiceImpl;
import com.valdador.pwfl.form.web.controller.HistoryController;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Properties;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.PostgreSQLDialect;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The Struts actions of part 007 that show a process (/ShowProcessHistory.do, /ShowMap.do, /ProcessPreviewTab.do),
 * and the task form's history of the process.
 */
public class ProcessViewActionsDBTest {

    private static final String SCHEMA = "test_process_view_actions";
    private static String processId;
    private static TestBeans beans;
    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void startSample() throws Exception {
        TestSchema.create(SCHEMA, "src/main/resources/sql/10-shark.sql");
        // the engine user the program's own engine calls use (the default configuration's administrator)
        Properties shark = TestSchema.sharkProperties(SCHEMA);
        shark.setProperty("SchedulerToolAgent.sharkUsername", "admin");
        shark.setProperty("SchedulerToolAgent.sharkPassword", "admin");
        Shark.configure(shark);
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setUrl(TestSchema.url(SCHEMA));
        ds.setUser(TestSchema.USER);
        ds.setPassword(TestSchema.PASSWORD);
        DataSourceFactory.bindDataSource(ds);
        Configuration cfg = TestSchema.configuration(SCHEMA, "none");
        sessionFactory = cfg.buildSessionFactory();
        HibernateUtil.init(sessionFactory, new PostgreSQLDialect(), DatabaseVendor.PostgreSQL, cfg);
        // nobody delegated the sample's activities
        beans = TestBeans.install("activityService", Proxy.newProxyInstance(ActivityService.class.getClassLoader(),
                new Class<?>[] {ActivityService.class}, (proxy, method, args) -> null));
        SharkTransaction t = Shark.getInstance().createTransaction();
        try {
            SharkConnection c = Shark.getInstance().getSharkConnection();
            c.connect(t, "tester", "", "PlusWorkflow", null);
            WfProcess p = c.createProcess(t, "sample", "sample_process");
            p.start(t);
            t.commit();
            processId = p.key();
        } finally {
            t.release();
        }
    }

    @AfterClass
    public static void restore() throws Exception {
        if (beans != null) {
            beans.close();
        }
        Shark.configure(new Properties());
        if (sessionFactory != null) {
            sessionFactory.close();
        }
        TestSchema.drop(SCHEMA);
    }

    private static ActionMapping mapping(String... forwards) {
        ActionMapping mapping = new ActionMapping();
        for (String f : forwards) {
            mapping.addForwardConfig(new ActionForward(f, "/" + f, false));
        }
        mapping.addForwardConfig(new ActionForward("welcome", "/welcome", false));
        return mapping;
    }

    private static MockHttpServletRequest loggedIn() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/plusworkflow/ShowProcessHistory.do");
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("username", "tester");
        request.setSession(session);
        return request;
    }

    @Test
    public void processHistoryListsTheProcesssActivities() throws Exception {
        MockHttpServletRequest request = loggedIn();
        ProcessHistoryForm form = new ProcessHistoryForm();
        form.setProcessId(processId);
        ActionForward f = new ShowProcessHistoryAction().execute(mapping("showProcessHistory"), form, request, new MockHttpServletResponse());
        assertEquals("showProcessHistory", f.getName());
        assertEquals(processId, request.getAttribute("processId"));
        HistoryVariable[] history = (HistoryVariable[]) request.getSession().getAttribute("activitiesHistory");
        assertEquals(1, history.length);
        assertEquals(processId, history[0].getProcessKey());
    }

    @Test
    public void mapShowsTheActivityOfTheProcess() throws Exception {
        MockHttpServletRequest request = loggedIn();
        request.setParameter("processId", processId);
        request.setParameter("activityId", "a1");
        ActionForward f = new ShowMapAction().execute(mapping("show"), null, request, new MockHttpServletResponse());
        assertEquals("show", f.getName());
        assertEquals(processId, request.getAttribute("processId"));
        assertEquals("CurrentActivityMap", request.getAttribute("actionName"));
    }

    @Test
    public void processPreviewNeedsALoggedInUser() throws Exception {
        MockHttpServletRequest request = loggedIn();
        request.setParameter("procTypeId", "sample_process");
        assertEquals("showBpmnEditor", new ProcessPreviewTabAction().execute(mapping("showBpmnEditor"), null, request, null).getName());
        assertEquals("sample_process", request.getAttribute("processDefId"));
        assertEquals("welcome", new ProcessPreviewTabAction().execute(mapping("showBpmnEditor"), null, new MockHttpServletRequest(), null).getName());
    }

    /** The task form's history panel asks /form/history/get for the process's tasks. */
    @Test
    public void formHistoryListsTheOpenTask() throws Exception {
        HistoryController controller = new HistoryController();
        Field f = HistoryController.class.getDeclaredField("historyService");
        f.setAccessible(true);
        f.set(controller, new HistoryServiceImpl());
        MockMvc mvc = MockMvcBuilders.standaloneSetup(controller).build();
        String json = mvc.perform(MockMvcRequestBuilders.get("/form/history/get").param("processId", processId)
                .accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString();
        assertTrue(json, json.startsWith("[{") && json.contains("\"activityName\":\"Review\""));
    }
}
