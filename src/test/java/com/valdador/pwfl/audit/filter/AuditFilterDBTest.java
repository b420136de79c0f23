/*
 * Sends a POST to /api/activation through web.xml's audit filter into a Spring dispatcher of a
 * program started on its own database schema. It then reads the audit row written for the request
 * and renders that row with GetAuditDetails. The request asks to activate an account into a group
 * on behalf of a session user and is expected to be rejected with status 400. The test asserts
 * that the rejection was still stored as a failed AUDIT_ACTIVATE_USER entry and that the details
 * output contains the requested user name. The finally block destroys the dispatcher and stops the
 * program, restoring the Spring context that was current before.
 */
package com.valdador.pwfl.audit.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.servlet.extension.SAPContentServerDBTest;
import com.valdador.pwfl.audit.servlet.GetAuditDetails;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.WebXml;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.hibernate.dialect.PostgreSQLDialect;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * A handler's entry (request attribute "audit") on a route that AuditUrls does not name (/api/activation), through
 * web.xml's audit filter and the dispatcher of the started program: written to pm_audits with its type and outcome,
 * shown by the audit details.
 */
public class AuditFilterDBTest {

    /**
     * The schema is passed to both startProgram and stopProgram and qualifies the sequence created
     * below.
     */
    private static final String SCHEMA = "test_audit_filter_handler";

    @Test
    public void writesTheHandlersEntryOfARouteThatAuditUrlsDoesNotName() throws Exception {
        // Kept so that stopProgram can restore the context that was current before this test.
        ApplicationContext previous = SpringContext.getInstance();
        XmlWebApplicationContext context = SAPContentServerDBTest.startProgram(SCHEMA);
        DispatcherServlet dispatcher = new DispatcherServlet();
        try {
            // JdbcTemplate over the program's own DataSource, used both for the sequence and for
            // reading the audit row back.
            JdbcTemplate db = new JdbcTemplate(context.getBean(DataSource.class));
            // Hibernate's schema update sees the sequences of every schema and makes none here (TestSchema)
            db.execute("create sequence if not exists " + SCHEMA + ".pm_audits_id_seq");
            NativeSqlUtils.setDialect(new PostgreSQLDialect()); // as PlusWorkflow.configure
            ServletContext sc = context.getServletContext();
            // Registering the started context as the root web application context lets the
            // dispatcher's spring-servlet.xml context use it as its parent.
            sc.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
            dispatcher.setContextConfigLocation("/WEB-INF/spring-servlet.xml");
            // init has to follow setContextConfigLocation, since init builds the servlet's context
            // from that location.
            dispatcher.init(new MockServletConfig(sc, "spring"));
            MockHttpServletRequest request = new MockHttpServletRequest(sc, "POST", "/api/activation");
            // Servlet path and path info are set explicitly so the filter and the dispatcher see
            // /api plus /activation, as they would behind the servlet mapping.
            request.setServletPath("/api");
            request.setPathInfo("/activation");
            request.setParameter("username", "nobody26");
            request.setParameter("groupNameToAttach", "Administrators");
            // A session user name, as on a request from a logged-in user.
            request.getSession().setAttribute("username", "admin");
            MockHttpServletResponse response = new MockHttpServletResponse();
            // The chain's next step calls the dispatcher directly, so the handler runs inside the
            // filter and its "audit" request attribute exists by the time the filter writes the
            // row.
            WebXml.filter("auditFilter").doFilter(request, response, (req, res) -> dispatcher.service(req, res));
            // The response body becomes the assertion message, so an unexpected status shows the
            // handler's output.
            assertEquals(response.getContentAsString(), 400, response.getStatus());

            // max(id) picks the newest failed activation entry. If no such row exists the query
            // yields null, and the details request then carries the text "null".
            Long id = db.queryForObject("select max(id) from pm_audits where audittype = 'AUDIT_ACTIVATE_USER' and not auditsuccess",
                    Long.class);
            MockHttpServletRequest details = new MockHttpServletRequest(sc, "GET", "/com.valdador.pwfl.audit.servlet.GetAuditDetails.customServlet");
            details.setParameter("auditId", String.valueOf(id));
            MockHttpServletResponse shown = new MockHttpServletResponse();
            // The servlet is called directly with the row's id as its auditId parameter.
            new GetAuditDetails().doGet(details, shown);
            assertTrue(shown.getContentAsString(), shown.getContentAsString().contains("nobody26"));
        } finally {
            dispatcher.destroy();
            SAPContentServerDBTest.stopProgram(context, previous, SCHEMA);
        }
    }
}
