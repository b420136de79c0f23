package com.talrarex.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrarex.util.PlusWorkflow;
import com.valdador.pwfl.hook.HookRegistry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.servlet.ServletContextEvent;

import org.junit.Assume;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Starts the program as the container does (web.xml's listener, home-directory mode with home/,
 * PostgreSQL on 127.0.0.1 from scripts/local-db.sh), answers a request through the dispatcher and
 * stops it again.
 */
public class PlusWorkflowListenerTest {

    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/plusworkflow";

    @Test
    public void startsAnswersAndStops() throws Exception {
        Assume.assumeTrue("PostgreSQL with the program's database (scripts/local-db.sh)", databaseUp());
        // an empty JNDI, as in a container without a PlusWorkflowResource
        SimpleNamingContextBuilder.emptyActivatedContextBuilder();
        System.setProperty("plusworkflow.home", "home");
        MockServletContext sc = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        sc.addInitParameter("contextConfigLocation", "/WEB-INF/applicationContext.xml");
        PlusWorkflowListener listener = new PlusWorkflowListener();

        listener.contextInitialized(new ServletContextEvent(sc));
        try {
            WebApplicationContext wac = WebApplicationContextUtils.getRequiredWebApplicationContext(sc);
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
            dispatcher.destroy();
        } finally {
            listener.contextDestroyed(new ServletContextEvent(sc));
        }
        assertNull(WebApplicationContextUtils.getWebApplicationContext(sc));
        assertFalse(PlusWorkflowListener.embeddedDatabase.isPresent());
    }

    private static boolean databaseUp() {
        try (Connection c = DriverManager.getConnection(URL, "plusworkflow", "plusworkflow")) {
            return c.isValid(2);
        } catch (SQLException e) {
            return false;
        }
    }
}
