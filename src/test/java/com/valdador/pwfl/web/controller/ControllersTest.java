/*
 * Exercises several Spring MVC controllers through standalone MockMvc, each with its dependencies
 * replaced by JDK proxies from the proxy helper. Before each test, TestBeans is installed with a
 * processService proxy that answers every call with a two-entry context map; it is closed after
 * the test. Fakes that record calls go through called, which appends the arguments to the shared
 * calls list and answers true. Tests read that list to see what the controller passed on. The
 * plugin test builds a real plugin jar in a temporary folder, and the logger test attaches a
 * capturing log4j appender.
 */
package com.valdador.pwfl.web.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.client.purchaseRequisition.PurchaseRequisitionController;
import com.valdador.pwfl.form.language.FormTranslator;
import com.valdador.pwfl.form.service.CommentsService;
import com.valdador.pwfl.form.service.FormService;
import com.valdador.pwfl.form.web.controller.CommentsController;
import com.valdador.pwfl.form.web.controller.FormController;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.web.controller.api.ExternalLogger;
import com.valdador.pwfl.web.controller.api.plugin.PluginController;
import com.valdador.pwfl.web.controller.api.system.SystemParameterController;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The Spring controllers of 004 through the dispatcher (MockMvc), at their own URLs, with the services they
 * are given as beans replaced by small fakes.
 */
public class ControllersTest {

    /**
     * A fresh temporary folder is made for each test and deleted after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestBeans beans;
    /**
     * JUnit makes a new instance for each test method, so recorded calls never carry over between
     * tests.
     */
    private final List<Object[]> calls = new ArrayList<>();

    @Before
    public void setUp() {
        // Every call returns a new map whose project_name ends with the first argument: for pr_7
        // it gives Roof pr_7, plus quantity 1;2.
        beans = TestBeans.install("processService", proxy(ProcessService.class, args -> {
            java.util.Map<String, Object> ctx = new java.util.HashMap<>();
            ctx.put("project_name", "Roof " + args[0]);
            ctx.put("quantity", "1;2");
            return ctx;
        }));
    }

    @After
    public void tearDown() {
        beans.close();
    }

    @Test
    public void purchaseRequisitionGivesTheArchivalRequestsValues() throws Exception {
        String json = mvc(new PurchaseRequisitionController()).perform(get("/purchaseRequisition/getArchivePrData")
                .param("archivalPrProcessProcessId", "pr_7")).andReturn().getResponse().getContentAsString();
        // The archive request's process id reaches processService as its first argument, as the
        // echoed project name shows.
        assertTrue(json, json.contains("\"project_name\":\"Roof pr_7\"") && json.contains("\"quantity\":\"1;2\""));
    }

    @Test
    public void commentAddedAsTheSessionsUser() throws Exception {
        CommentsController controller = new CommentsController();
        // ReflectionTestUtils sets the private field, searching superclasses as well.
        ReflectionTestUtils.setField(controller, "commentsService", proxy(CommentsService.class, this::called));
        String json = mvc(controller).perform(post("/form/comments/add").session(session("jan"))
                .param("processId", "p1").param("activityId", "a1").param("comment", "Looks fine"))
                .andReturn().getResponse().getContentAsString();
        assertTrue(json, json.contains("\"success\":true"));
        // The first recorded call carries process, activity, comment and the session's username,
        // in that order.
        assertEquals(Arrays.asList("p1", "a1", "Looks fine", "jan"), Arrays.asList(calls.get(0)));
    }

    @Test
    public void formSavedWithTheRequestsValuesAndTheSavedMessage() throws Exception {
        FormController controller = new FormController();
        ReflectionTestUtils.setField(controller, "formService", proxy(FormService.class, this::called));
        ReflectionTestUtils.setField(controller, "formTranslator", new FormTranslator());
        String json = mvc(controller).perform(post("/form/save").session(session("jan"))
                .param("processId", "p1").param("activityId", "a1").param("amount", "10"))
                .andReturn().getResponse().getContentAsString();
        // The message must be the key Formularz_zostal_zapisany itself.
        assertTrue(json, json.contains("\"success\":true") && json.contains("\"message\":\"Formularz_zostal_zapisany\""));
        assertEquals("jan", calls.get(0)[2]);
        // The fourth argument is the request parameter map, where each value is a String array;
        // amount=10 gives an array holding "10".
        assertEquals("10", ((String[]) ((java.util.Map<?, ?>) calls.get(0)[3]).get("amount"))[0]);
    }

    @Test
    public void externalLoggerWritesTheClientsMessageAtItsLevel() throws Exception {
        List<LoggingEvent> events = new ArrayList<>();
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                events.add(event);
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        // The appender is attached to ExternalLogger's own logger and removed in finally, so only
        // this request's events are collected.
        Logger logger = Logger.getLogger(ExternalLogger.class);
        logger.addAppender(appender);
        try {
            mvc(new ExternalLogger()).perform(post("/logger/warn").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"message\":\"grid failed\",\"source\":\"form.js\",\"userAgent\":\"Firefox\"}"));
        } finally {
            logger.removeAppender(appender);
        }
        // Exactly one event is expected, at WARN to match the /warn path, with the client's
        // message in its text.
        assertEquals(1, events.size());
        assertEquals(Level.WARN, events.get(0).getLevel());
        assertTrue(events.get(0).getRenderedMessage(), events.get(0).getRenderedMessage().contains("grid failed"));
    }

    @Test
    public void pluginsListTheInstalledOnesAndAnUnknownKeyIsNotFound() throws Exception {
        PluginFramework framework = new PluginFramework(tmp.newFolder("plugins"));
        File jar = tmp.newFile("editor.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // The jar holds only the plugin descriptor at Plugin.DESCRIPTOR, giving id pwe and
            // name Editor.
            out.putNextEntry(new ZipEntry(Plugin.DESCRIPTOR));
            out.write("<plugin><id>pwe</id><name>Editor</name></plugin>".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        framework.installPlugin(jar);
        PluginController controller = new PluginController();
        ReflectionTestUtils.setField(controller, "framework", framework);
        MockMvc mvc = mvc(controller);
        String json = mvc.perform(get("/plugins")).andReturn().getResponse().getContentAsString();
        assertTrue(json, json.contains("\"key\":\"pwe\"") && json.contains("\"name\":\"Editor\""));
        // An unknown plugin key answers 404.
        assertEquals(404, mvc.perform(get("/plugins/none")).andReturn().getResponse().getStatus());
        framework.shutdown();
    }

    @Test
    public void systemParameterUpdatedOnlyWhenItsValueChangesAndCreationNeedsACategory() throws Exception {
        SystemParameter parameter = new SystemParameter(null, ParameterType.STRING, "mail.host");
        parameter.setValue("localhost");
        SystemParameterController controller = new SystemParameterController();
        ReflectionTestUtils.setField(controller, "paramService", proxy(SystemParameterService.class,
                args -> args.length == 1 && "mail.host".equals(args[0]) ? parameter : called(args)));
        MockMvc mvc = mvc(controller);
        mvc.perform(post("/system/parameters/update").contentType(MediaType.APPLICATION_JSON)
                .content("{\"parameterKey\":\"mail.host\",\"value\":\"localhost\"}"));
        // The value equals the stored one, so nothing is recorded and no update call was made.
        assertTrue(calls.isEmpty());
        mvc.perform(post("/system/parameters/update").contentType(MediaType.APPLICATION_JSON)
                .content("{\"parameterKey\":\"mail.host\",\"value\":\"smtp.local\"}"));
        // The new value is written onto the found object, which is then passed on as the only
        // argument.
        assertEquals(Collections.singletonList(parameter), Arrays.asList(calls.get(0)));
        assertEquals("smtp.local", parameter.getValue());

        String json = mvc.perform(post("/system/parameters/create").contentType(MediaType.APPLICATION_JSON)
                .content("{\"parameterKey\":\"x\",\"parameterType\":\"STRING\"}")).andReturn().getResponse().getContentAsString();
        // Creation without categoryName fails, with the empty-category key in the answer.
        assertTrue(json, json.contains("\"success\":false") && json.contains("Kategoria_nie_moze_byc_pusta"));
    }

    private Object called(Object[] args) {
        calls.add(args);
        return Boolean.TRUE;
    }

    private static MockHttpSession session(String user) {
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("username", user);
        return session;
    }

    /** The dispatcher over the controller, for a client that asks for JSON. */
    private static MockMvc mvc(Object controller) {
        // Every request defaults to Accept application/json, so handlers answer with JSON.
        return MockMvcBuilders.standaloneSetup(controller).defaultRequest(get("/").accept(MediaType.APPLICATION_JSON)).build();
    }

    interface Answer {
        Object answer(Object[] args);
    }

    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (p, method, args) -> {
                    // Null args, given for a method without parameters, becomes an empty array so
                    // answers can safely read its length.
                    Object result = answer.answer(args == null ? new Object[0] : args);
                    // For boolean or Boolean return types the answer is returned as it is; for
                    // other types a result of the wrong type becomes null, so one answer (a map or
                    // true) can back every method of the interface.
                    return method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class
                            || result == null || method.getReturnType().isInstance(result) ? result : null;
                }));
    }
}
