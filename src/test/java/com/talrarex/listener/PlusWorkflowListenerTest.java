package com.talrarex.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrarex.servlet.scheduledTasks.NewScheduledTaskServlet;
import com.talrarex.util.PlusWorkflow;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.talrarex.util.scheduledTasks.TaskExecutorService;
import com.valdador.cuf.plannedtask.administration.ImportOrgStructureTask;
import com.valdador.plugin.framework.Plugin;
import com.valdador.pwfl.audit.filter.AuditFilter;
import com.valdador.pwfl.audit.servlet.GetAuditDetails;
import com.valdador.pwfl.form.service.CommentsService;
import com.valdador.pwfl.form.service.FormService;
import com.valdador.pwfl.form.util.object.ActivityAcceptance;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Year;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
        if (springDispatcher != null) {
            springDispatcher.destroy();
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
        String processId = com.talrarex.util.EngineDb.startSample();
        MockHttpServletResponse csv = api("/processes/" + processId + "/history/export/csv", "admin");
        assertEquals(200, csv.getStatus());
        assertTrue(csv.getContentAsString(), csv.getContentAsString().contains("Review"));
        assertEquals(403, api("/processes/" + processId + "/history", "nobody").getStatus());
        assertEquals(403, api("/processes/" + processId + "/history/export/csv", "nobody").getStatus());
    }

    /** The dispatcher's JSON of a user (e.g. /api/users/query) leaves out the password's digest. */
    @Test
    public void writesUsersWithoutTheirPasswords() throws Exception {
        String json = json(new com.valdador.pwfl.administration.user.User("jnowak", "digest-of-secret"));
        assertTrue(json, json.contains("jnowak"));
        assertFalse(json, json.contains("password"));
    }

    /**
     * The dispatcher's JSON of a stored file as Hibernate loads it (/api/cuf/finder/document): its version record points
     * back at the file, which is its own newest; of a class with its indexes (/api/cuf/documentclass/protected, joins
     * indexes), each index points back at the class. Both are written once, not again and again until the stack ends; the
     * class with its expiration type even when its value is no period.
     */
    @Test
    public void writesFilesAndDocumentClassesWithoutLoopingBack() throws Exception {
        com.valdador.pwfl.archive.WfFile file = new com.valdador.pwfl.archive.WfFile();
        file.setFileName("faktura.pdf");
        com.valdador.pwfl.archive.WfFileVersion version = new com.valdador.pwfl.archive.WfFileVersion();
        version.setVersion(3);
        version.setFile(file);
        version.setNewestFile(file);
        file.setVersion(version);
        String json = json(file);
        assertTrue(json, json.contains("\"version\":{") && json.contains("\"version\":3") && json.contains("faktura.pdf"));

        com.valdador.pwfl.archive.DocumentClass docClass = new com.valdador.pwfl.archive.DocumentClass(1L);
        com.valdador.pwfl.archive.DocumentClassIndex index = new com.valdador.pwfl.archive.DocumentClassIndex(2L);
        index.setName("Numer");
        index.setDocumentClass(docClass);
        docClass.getIndexes().add(index);
        docClass.setExpirationType("period");
        docClass.setExpiration("sześć");
        json = json(docClass);
        assertTrue(json, json.contains("\"indexes\":[{") && json.contains("Numer") && json.contains("\"expirationType\":\"period\""));
    }

    /** The object as the dispatcher's JSON converter writes it. */
    @SuppressWarnings("unchecked")
    private static String json(Object value) throws Exception {
        MockHttpOutputMessage json = new MockHttpOutputMessage();
        for (HttpMessageConverter<?> c : dispatcher().getWebApplicationContext()
                .getBean(RequestMappingHandlerAdapter.class.getName(), RequestMappingHandlerAdapter.class).getMessageConverters()) {
            if (c.canWrite(value.getClass(), MediaType.APPLICATION_JSON)) {
                ((HttpMessageConverter<Object>) c).write(value, MediaType.APPLICATION_JSON, json);
                break;
            }
        }
        return json.getBodyAsString();
    }

    /** The package administration lists the XPDL repository of the prepared home directory, with the shipped sample package. */
    @Test
    public void listsThePackagesOfTheRepository() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        new com.talrarex.servlet.packages.PackageManagementServlet().doGet(new MockHttpServletRequest(sc, "GET", "/com.talrarex.servlet.packages.PackageManagementServlet.customServlet"), response);
        assertTrue(response.getContentAsString(), response.getContentAsString().contains("sample.xpdl"));
    }

    /** A GET of the REST API (the path under /api) through the program's dispatcher, signed in as the user. */
    private static MockHttpServletResponse api(String path, String user) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        dispatcher().service(request("GET", "/api", path, user), response);
        return response;
    }

    @Test
    public void startsAndAnswers() throws Exception {
        assertTrue(PlusWorkflow.isSystemConfigured());
        assertNotNull(wac.getBean(HookRegistry.class));
        // the upgrade recorded the schema version before Spring started
        assertEquals(Integer.valueOf(1), new JdbcTemplate(wac.getBean(javax.sql.DataSource.class)).queryForObject(
                "select count(*) from pm_sysversion where status = 'COMPLETE'", Integer.class));

        DispatcherServlet dispatcher = dispatcher();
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
        // users as JSON through the program's object mapper: their groups, not loaded, don't end the answer
        request = request("GET", "/api", "/users/query", "admin");
        request.setParameter("query", "admin");
        MockHttpServletResponse users = new MockHttpServletResponse();
        dispatcher.service(request, users);
        assertEquals(200, users.getStatus());
        assertTrue(users.getContentAsString(), users.getContentAsString().contains("\"userName\":\"admin\""));
        // a plugin jar uploaded as a browser sends it (multipart, read by the dispatcher's resolver), then removed
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"pwe.jar\"\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        try (ZipOutputStream jar = new ZipOutputStream(body)) {
            jar.putNextEntry(new ZipEntry(Plugin.DESCRIPTOR));
            jar.write("<plugin><id>pwe</id><name>Editor</name></plugin>".getBytes(StandardCharsets.UTF_8));
            jar.finish();
            body.write("\r\n--b0--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        request = request("POST", "/api", "/plugins/install", "admin");
        request.setContentType("multipart/form-data; boundary=b0");
        request.setContent(body.toByteArray());
        MockHttpServletResponse installed = new MockHttpServletResponse();
        dispatcher.service(request, installed);
        assertTrue(installed.getContentAsString(), installed.getContentAsString().contains("\"success\":true"));
        MockHttpServletResponse removed = new MockHttpServletResponse();
        dispatcher.service(request("DELETE", "/api", "/plugins/pwe", "admin"), removed);
        assertTrue(removed.getContentAsString(), removed.getContentAsString().contains("\"success\":true"));
    }

    private static DispatcherServlet springDispatcher;

    /** The dispatcher of web.xml's servlet "spring" (spring-servlet.xml), made at first use and destroyed at the stop. */
    private static DispatcherServlet dispatcher() throws Exception {
        if (springDispatcher == null) {
            springDispatcher = new DispatcherServlet();
            springDispatcher.setContextConfigLocation("/WEB-INF/spring-servlet.xml");
            springDispatcher.init(new MockServletConfig(sc, "spring"));
        }
        return springDispatcher;
    }

    /** A request of the signed-in user to the servlet at its path. */
    private static MockHttpServletRequest request(String method, String servletPath, String pathInfo, String user) {
        MockHttpServletRequest request = new MockHttpServletRequest(sc, method, servletPath + (pathInfo == null ? "" : pathInfo));
        request.setServletPath(servletPath);
        request.setPathInfo(pathInfo);
        request.getSession().setAttribute("username", user);
        return request;
    }

    /** The shipped sample package through the started program's process and activity services. */
    @Test
    public void runsTheSampleProcess() throws Exception {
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
        String activityId = open.get(0).getActivityId();
        // nobody delegated the task (the program's custom service over DelegatedActivity)
        assertNull(wac.getBean(ActivityService.class).getActivityDelegation(activityId, "admin"));
        // the task's comments under /form/*, read by their whole path
        DispatcherServlet dispatcher = dispatcher();
        for (String path : new String[] { "/comments/add", "/comments/get" }) {
            MockHttpServletRequest request = request(path.endsWith("add") ? "POST" : "GET", "/form", path, "admin");
            request.setParameter("processId", processId);
            request.setParameter("activityId", activityId);
            request.setParameter("comment", "checked");
            MockHttpServletResponse response = new MockHttpServletResponse();
            dispatcher.service(request, response);
            assertTrue(response.getContentAsString(), response.getContentAsString().contains(path.endsWith("add") ? "\"success\":true" : "checked"));
        }
        AcceptationDefinition acceptation = new AcceptationDefinition(processId, activityId, "admin", "accept");
        acceptation.setContextMap(Collections.<String, Object>singletonMap("decision", "accept"));
        acceptation.setIgnoreOwnerShip(true);
        wac.getBean(ActivityService.class).acceptActivity(acceptation);

        // the transition on decision == "accept" led to "number", whose tool called GenerateNumber
        assertEquals("T/" + Year.now(), processes.getProcessContext(processId).get("document_number"));
        assertTrue(wac.getBean(ActivityFinder.class).findOpenedActivities(processId).isEmpty());
    }

    /** The sample's reject action is refused by its CommentValidator until a comment is added to the task. */
    @Test
    public void rejectWaitsForAComment() {
        ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
        definition.setPackageId("sample");
        definition.setProcessDefId("sample_process");
        definition.setCreator("admin");
        String processId = wac.getBean(ProcessService.class).createProcess(definition);
        String activityId = wac.getBean(ActivityFinder.class).findOpenedActivities(processId).get(0).getActivityId();
        FormService forms = wac.getBean(FormService.class);
        Map<String, String[]> form = Collections.singletonMap("decision", new String[] { "reject" });

        ActivityAcceptance refused = forms.accept(processId, activityId, "reject", "admin", null, form, false, Locale.ENGLISH, null);
        assertFalse(refused.isSuccess());
        assertEquals(Collections.singletonList("Wybrana akcja wymaga dodania komentarza."), refused.getMessages());
        assertEquals(1, wac.getBean(ActivityFinder.class).findOpenedActivities(processId).size());

        assertTrue(wac.getBean(CommentsService.class).add(processId, activityId, "not ours", "admin"));
        assertTrue(forms.accept(processId, activityId, "reject", "admin", null, form, false, Locale.ENGLISH, null).isSuccess());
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

    /** A request of admin's session through web.xml's audit filter to the servlet; its response. */
    private static MockHttpServletResponse audited(javax.servlet.Servlet servlet, String method, String servletPath, String pathInfo,
            String body, String... params) throws Exception {
        MockHttpServletRequest request = request(method, servletPath, pathInfo, "admin");
        request.addHeader("Accept", "application/json");
        for (int i = 0; i < params.length; i += 2) {
            request.setParameter(params[i], params[i + 1]);
        }
        if (body != null) {
            request.setContentType("application/json");
            request.setContent(body.getBytes("UTF-8"));
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        AuditFilter filter = new AuditFilter();
        filter.init(null);
        filter.doFilter(request, response, (req, res) -> servlet.service(req, res));
        return response;
    }

    /** The audits written after the audit of that id, "type success" each, in order. */
    private static List<String> auditsAfter(JdbcTemplate jdbc, long last, String typeLike) {
        return jdbc.queryForList("select audittype || ' ' || auditsuccess from pm_audits where id > ? and audittype like ? order by id",
                String.class, last, typeLike);
    }

    /** GetAuditDetails' answer for the audit of that id. */
    private static String details(long auditId) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(sc, "GET", "/com.valdador.pwfl.audit.servlet.GetAuditDetails.customServlet");
        request.setParameter("auditId", String.valueOf(auditId));
        MockHttpServletResponse response = new MockHttpServletResponse();
        new GetAuditDetails().doGet(request, response);
        return response.getContentAsString();
    }

    /**
     * Calendar resource changes through web.xml's audit filter and the dispatcher are written with the type, outcome
     * and parameters of the controller's entry (request attribute "audit"), shown formatted by GetAuditDetails; a read
     * of the resources is not written.
     */
    @Test
    public void recordsTheCalendarChangesWithTheControllersEntryButNotTheReads() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(wac.getBean(javax.sql.DataSource.class));
        long last = jdbc.queryForObject("select coalesce(max(id), 0) from pm_audits", Long.class);
        DispatcherServlet dispatcher = dispatcher();
        MockHttpServletResponse made = audited(dispatcher, "POST", "/api", "/calendar/resource", "{\"name\":\"Projector 26\"}");
        assertEquals(made.getContentAsString(), 201, made.getStatus());
        long id = new org.json.JSONObject(made.getContentAsString()).getLong("id");
        audited(dispatcher, "GET", "/api", "/calendar/resource", null);
        audited(dispatcher, "DELETE", "/api", "/calendar/resource/" + id, null);
        assertEquals(java.util.Arrays.asList("AUDIT_CREATE_CALENDAR_RESOURCE true", "AUDIT_DELETE_CALENDAR_RESOURCE true"),
                auditsAfter(jdbc, last, "%CALENDAR_RESOURCE"));
        long created = jdbc.queryForObject("select min(id) from pm_audits where id > ? and audittype = 'AUDIT_CREATE_CALENDAR_RESOURCE'",
                Long.class, last);
        String shown = details(created);
        assertTrue(shown, shown.contains("\"paramValue\":\"Projector 26\"") && shown.contains("CALENDAR_RESOURCE_NAME"));
    }

    /**
     * The scheduled-task page offers the components (@ScheduledTask classes) with their parameter ids; one added through
     * it and run by the scheduled-task executor gets its stored values by id. Only the adding is audited, not the list.
     */
    @Test
    public void offersAddsAndRunsAComponentTaskAndAuditsOnlyTheAdding() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(wac.getBean(javax.sql.DataSource.class));
        long last = jdbc.queryForObject("select coalesce(max(id), 0) from pm_audits", Long.class);
        NewScheduledTaskServlet page = new NewScheduledTaskServlet();
        String path = "/com.talrarex.servlet.scheduledTasks.NewScheduledTaskServlet.customServlet";
        String offered = audited(page, "GET", path, null, null).getContentAsString();
        assertTrue(offered, offered.contains(ImportOrgStructureTask.class.getName()) && offered.contains("\"componentParameterId\":\"read_mode\""));
        String[] ids = { "path_to_excel_file", "read_mode", "unused_users", "assign_users_tasks" };
        String[] values = { "/nonexistent/struktura-26.xlsx", "update", "leave", "none" };
        StringBuilder params = new StringBuilder("[");
        for (int i = 0; i < ids.length; i++) {
            params.append(i == 0 ? "" : ",").append("{\"parameter_type\":\"java.lang.String\",\"parameter_value\":\"").append(values[i])
                    .append("\",\"parameter_position\":").append(i).append(",\"componentParamId\":\"").append(ids[i]).append("\"}");
        }
        String added = audited(page, "POST", path, null, null, "name", "Import 26", "method", "execute", "classname",
                ImportOrgStructureTask.class.getName(), "params", params.append("]").toString(), "firstRun", "2030-01-01 00:00:00",
                "periodValue", "1", "periodUnit", "day", "savehistory", "on").getContentAsString();
        assertTrue(added, added.contains("\"success\":true"));
        assertEquals(java.util.Collections.singletonList("AUDIT_ADD_SCHEDULED_TASK true"), auditsAfter(jdbc, last, "%SCHEDULED_TASK"));

        long task = jdbc.queryForObject("select max(id) from scheduled_tasks where name = 'Import 26'", Long.class);
        TaskExecutorService executor = ScheduledTasksManager.getInstance().getExecutor();
        assertTrue(executor.executeTask(task));
        assertTrue(executor.awaitCompletion(task, 30, java.util.concurrent.TimeUnit.SECONDS));
        String result = jdbc.queryForObject("select result from scheduled_task_history where task_id = ?", String.class, task);
        assertTrue(result, result.contains("File not found: /nonexistent/struktura-26.xlsx"));
    }

    /** Temporary files (Word templates to PDF) go to the working directory, by default under the home directory's temp/. */
    @Test
    public void makesTemporaryFilesUnderTheHomeDirectorysTemp() throws Exception {
        java.io.File file = com.valdador.cuf.util.TemporaryFile.create();
        assertTrue(file.delete());
        assertTrue(file.getPath(), file.toPath().startsWith(java.nio.file.Paths.get("home/temp").toAbsolutePath()));
    }

    private static boolean databaseUp() {
        try (Connection c = DriverManager.getConnection(URL, "plusworkflow", "plusworkflow")) {
            return c.isValid(2);
        } catch (SQLException e) {
            return false;
        }
    }
}
