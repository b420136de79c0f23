package com.talrarex.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrarex.util.PlusWorkflow;
import com.valdador.pwfl.audit.filter.AuditFilter;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Year;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContextEvent;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.http.MockHttpOutputMessage;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * Starts the program once as the container does (web.xml's listener, home-directory mode with home/,
 * PostgreSQL on 127.0.0.1 from scripts/local-db.sh), answers a request through the dispatcher and
 * stops it again.
 */
public class PlusWorkflowListenerTest {

    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/plusworkflow";

    private static MockServletContext sc;
    private static PlusWorkflowListener listener;
    private static WebApplicationContext wac;

    @BeforeClass
    public static void start() throws Exception {
        Assume.assumeTrue("PostgreSQL with the program's database (scripts/local-db.sh)", databaseUp());
        // the start as the README gives it: the home directory prepared first
        assertEquals(0, new ProcessBuilder("bash", "scripts/prepare-home.sh").inheritIO().start().waitFor());
        // an empty JNDI, as in a container without a PlusWorkflowResource
        SimpleNamingContextBuilder.emptyActivatedContextBuilder();
        System.setProperty("plusworkflow.home", "home");
        sc = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        sc.addInitParameter("contextConfigLocation", "/WEB-INF/applicationContext.xml");
        listener = new PlusWorkflowListener();
        listener.contextInitialized(new ServletContextEvent(sc));
        wac = WebApplicationContextUtils.getRequiredWebApplicationContext(sc);
    }

    @AfterClass
    public static void stop() {
        // the JNDI stand-in stays the JVM's initial-context builder: deactivated, later tests get the factory they name
        if (SimpleNamingContextBuilder.getCurrentContextBuilder() != null) {
            SimpleNamingContextBuilder.getCurrentContextBuilder().deactivate();
        }
        if (listener == null) {
            return;
        }
        if (apiDispatcher != null) {
            apiDispatcher.destroy();
        }
        listener.contextDestroyed(new ServletContextEvent(sc));
        assertNull(WebApplicationContextUtils.getWebApplicationContext(sc));
        assertFalse(PlusWorkflowListener.embeddedDatabase.isPresent());
    }

    /**
     * The history of a running sample process through the dispatcher (001's ProcessHistoryController): exported as
     * csv for the administrator, refused to a user without a right on the process.
     */
    @Test
    public void exportsTheHistoryOfARunningProcess() throws Exception {
        String processId = com.talrarex.util.part002.EngineDb.startSample();
        MockHttpServletResponse csv = api("/processes/" + processId + "/history/export/csv", "admin");
        assertEquals(200, csv.getStatus());
        assertTrue(csv.getContentAsString(), csv.getContentAsString().contains("Review"));
        assertEquals(403, api("/processes/" + processId + "/history", "nobody").getStatus());
        assertEquals(403, api("/processes/" + processId + "/history/export/csv", "nobody").getStatus());
    }

    /** The dispatcher's JSON of a user (e.g. /api/users/query) leaves out the password's digest. */
    @Test
    @SuppressWarnings("unchecked")
    public void writesUsersWithoutTheirPasswords() throws Exception {
        api("/heartbeat", "admin"); // makes the dispatcher
        com.valdador.pwfl.administration.user.User user = new com.valdador.pwfl.administration.user.User("jnowak", "digest-of-secret");
        MockHttpOutputMessage json = new MockHttpOutputMessage();
        for (HttpMessageConverter<?> c : apiDispatcher.getWebApplicationContext()
                .getBean(RequestMappingHandlerAdapter.class.getName(), RequestMappingHandlerAdapter.class).getMessageConverters()) {
            if (c.canWrite(user.getClass(), MediaType.APPLICATION_JSON)) {
                ((HttpMessageConverter<Object>) c).write(user, MediaType.APPLICATION_JSON, json);
                break;
            }
        }
        assertTrue(json.getBodyAsString(), json.getBodyAsString().contains("jnowak"));
        assertFalse(json.getBodyAsString(), json.getBodyAsString().contains("password"));
    }

    /** The package administration lists the XPDL repository of the prepared home directory, with the shipped sample package. */
    @Test
    public void listsThePackagesOfTheRepository() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        new com.talrarex.servlet.packages.PackageManagementServlet().doGet(new MockHttpServletRequest(sc, "GET", "/com.talrarex.servlet.packages.PackageManagementServlet.customServlet"), response);
        assertTrue(response.getContentAsString(), response.getContentAsString().contains("sample.xpdl"));
    }

    private static DispatcherServlet apiDispatcher;

    /** A GET of the REST API (the path under /api) through the program's dispatcher (made at first use), signed in as the user. */
    private static MockHttpServletResponse api(String path, String user) throws Exception {
        if (apiDispatcher == null) {
            apiDispatcher = new DispatcherServlet();
            apiDispatcher.setContextConfigLocation("/WEB-INF/spring-servlet.xml");
            apiDispatcher.init(new MockServletConfig(sc, "spring"));
        }
        MockHttpServletRequest request = new MockHttpServletRequest(sc, "GET", "/api" + path);
        request.setServletPath("/api");
        request.setPathInfo(path);
        request.getSession().setAttribute("username", user);
        MockHttpServletResponse response = new MockHttpServletResponse();
        apiDispatcher.service(request, response);
        return response;
    }

    @Test
    public void startsAndAnswers() throws Exception {
        assertTrue(PlusWorkflow.isSystemConfigured());
        assertNotNull(wac.getBean(HookRegistry.class));
        // the upgrade recorded the schema version before Spring started
        assertEquals(Integer.valueOf(1), new JdbcTemplate(wac.getBean(javax.sql.DataSource.class)).queryForObject(
                "select count(*) from pm_sysversion where status = 'COMPLETE'", Integer.class));

        DispatcherServlet dispatcher = new DispatcherServlet();
        dispatcher.setContextConfigLocation("/WEB-INF/spring-servlet.xml");
        dispatcher.init(new MockServletConfig(sc, "spring"));
        // the session heartbeat of the REST API (HeartbeatController) under /api/*
        MockHttpServletRequest request = new MockHttpServletRequest(sc, "GET", "/api/heartbeat");
        request.setServletPath("/api");
        request.setPathInfo("/heartbeat");
        request.setParameter("status", "ACTIVE");
        MockHttpServletResponse response = new MockHttpServletResponse();
        dispatcher.service(request, response);
        assertEquals(204, response.getStatus());
        assertNotNull(request.getSession().getAttribute(
                "com.valdador.pwfl.web.controller.api.HeartbeatController.LAST"));
        // a document page under /documents/* is matched by its whole path (DocumentShowController)
        request = new MockHttpServletRequest(sc, "GET", "/documents/7/show.do");
        request.setServletPath("/documents");
        request.setPathInfo("/7/show.do");
        try {
            dispatcher.service(request, new MockHttpServletResponse());
        } catch (Exception noSuchFile) {
        }
        assertEquals("/documents/{fileId}/show.do", request.getAttribute(
                org.springframework.web.servlet.HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE));
        dispatcher.destroy();
    }

    /** The shipped sample package through the started program's process and activity services. */
    @Test
    public void runsTheSampleProcess() {
        ProcessService processes = wac.getBean(ProcessService.class);
        ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
        definition.setPackageId("sample");
        definition.setProcessDefId("sample_process");
        definition.setCreator("admin");
        definition.setVariables(Collections.<String, Object>singletonMap("comment", "urgent"));
        String processId = processes.createProcess(definition);
        processes.setProcessContext(processId, Collections.<String, Object>singletonMap("number_mask", "T/<yyyy>"));
        assertEquals("urgent", processes.getProcessContext(processId).get("comment"));
        assertEquals("T/<yyyy>", processes.getProcessContext(processId).get("number_mask"));

        List<Activity> open = wac.getBean(ActivityFinder.class).findOpenedActivities(processId);
        assertEquals(1, open.size());
        assertEquals("review", open.get(0).getActivityDefinitionId());
        AcceptationDefinition acceptation = new AcceptationDefinition(processId, open.get(0).getActivityId(), "admin", "accept");
        acceptation.setContextMap(Collections.<String, Object>singletonMap("decision", "accept"));
        acceptation.setIgnoreOwnerShip(true);
        wac.getBean(ActivityService.class).acceptActivity(acceptation);

        // the transition on decision == "accept" led to "number", whose tool called GenerateNumber
        assertEquals("T/" + Year.now(), processes.getProcessContext(processId).get("document_number"));
        assertTrue(wac.getBean(ActivityFinder.class).findOpenedActivities(processId).isEmpty());
    }

    /** A request through web.xml's audit filter is written to pm_audits by log4j's database appender. */
    @Test
    public void recordsAnAuditedRequest() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(wac.getBean(javax.sql.DataSource.class));
        String count = "select count(*) from pm_audits where userid = 'admin' and audittype = 'AUDIT_LOG_OUT'"
                + " and ipaddress = '127.0.0.1' and auditsuccess and auditparams like '%it''s late%'";
        int before = jdbc.queryForObject(count, Integer.class);
        AuditFilter filter = new AuditFilter();
        filter.init(null);
        MockHttpServletRequest request = new MockHttpServletRequest(sc, "POST", "/Logout.do");
        request.setServletPath("/Logout.do");
        request.setParameter("reason", "it's late");
        request.getSession().setAttribute("username", "admin");
        filter.doFilter(request, new MockHttpServletResponse(),
                (req, res) -> req.setAttribute("auditSuccess", Boolean.TRUE));
        assertEquals(before + 1, (int) jdbc.queryForObject(count, Integer.class));
    }

    private static boolean databaseUp() {
        try (Connection c = DriverManager.getConnection(URL, "plusworkflow", "plusworkflow")) {
            return c.isValid(2);
        } catch (SQLException e) {
            return false;
        }
    }
}
