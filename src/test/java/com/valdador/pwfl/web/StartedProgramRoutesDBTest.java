/*
 * Starts the full program once for the class on its own schema and registers its context as the
 * servlet context's root web application context. Afterwards it stops the program and restores the
 * previous context. The tests use it in four ways. One reads roles from the RoleService bean. One
 * passes multipart requests through the filters web.xml declares up to UrlSecurityFilter. One
 * sends JSON API calls through a DispatcherServlet built from spring-servlet.xml, and the last
 * loads pages through WebPages. The static reached field is shared between each chain and its
 * terminal servlet, so a chain must be built just before it runs.
 */
package com.valdador.pwfl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrarex.servlet.extension.SAPContentServerDBTest;
import com.talrarex.util.WebPages;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.WebXml;
import com.valdador.pwfl.web.filter.UrlSecurityFilter;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.GenericServlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.filter.GenericFilterBean;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.util.WebUtils;
import org.w3c.dom.NodeList;

/**
 * Routes of the started program (root context of applicationContext.xml on a schema of its own): the role of a
 * package-level participant, the filters that web.xml puts before the dispatcher, the dispatcher of
 * spring-servlet.xml, and the plain views after an action has left its "message" flag in the session.
 */
public class StartedProgramRoutesDBTest {

    private static final String SCHEMA = "test_web_started_routes";
    private static XmlWebApplicationContext context;
    private static ApplicationContext previous;

    @BeforeClass
    public static void start() throws Exception {
        previous = SpringContext.getInstance();
        context = SAPContentServerDBTest.startProgram(SCHEMA);
        // Spring filters and the dispatcher look up the root context through this attribute, so it
        // is set on the program's servlet context before any test.
        context.getServletContext().setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
    }

    @AfterClass
    public static void stop() throws Exception {
        SAPContentServerDBTest.stopProgram(context, previous, SCHEMA);
    }

    /** The start makes the roles of the loaded sample: its "worker" is a participant of the package, with no process definition. */
    @Test
    public void theRoleOfAPackageLevelParticipantIsFound() {
        RoleService roles = context.getBean(RoleService.class);
        // Looked up with a null process definition, the package-level participant is found; asking
        // under sample_process gives null.
        assertNotNull(roles.getRole("sample", null, "worker"));
        assertNull(roles.getRole("sample", "sample_process", "worker"));
    }

    /**
     * Set by the terminal servlet of the last built chain; null after a run means some filter
     * stopped the request.
     */
    private static ServletRequest reached;

    /** The filters that web.xml maps on the pattern up to urlSecurityFilter, in its order, before a servlet that keeps the request. */
    private static MockFilterChain filters(String pattern) throws Exception {
        reached = null;
        NodeList names = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//filter-mapping[url-pattern='" + pattern + "' or url-pattern='/*']/filter-name",
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/web.xml")), XPathConstants.NODESET);
        List<Filter> filters = new ArrayList<>();
        // Precondition: a UrlSecurityFilter is among the selected names; the loop stops right
        // after adding it, so filters mapped after it are left out.
        for (int i = 0; filters.isEmpty() || !(filters.get(filters.size() - 1) instanceof UrlSecurityFilter); i++) {
            Filter filter = WebXml.filter(names.item(i).getTextContent().trim());
            // MockFilterConfig gives each filter its own mock servlet context, so Spring filter
            // beans need the root context attribute set there as well.
            if (filter instanceof GenericFilterBean) {
                ((GenericFilterBean) filter).getFilterConfig().getServletContext()
                        .setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
            }
            filters.add(filter);
        }
        // The terminal servlet only records the request, so a non-null reached means every filter
        // passed the request on.
        return new MockFilterChain(new GenericServlet() {
            @Override
            public void service(ServletRequest req, ServletResponse res) {
                reached = req;
            }
        }, filters.toArray(new Filter[0]));
    }

    private static MockHttpServletRequest upload(String servletPath, String pathInfo, String field, String key) {
        // Both servletPath and pathInfo are set explicitly because the mock request does not
        // derive them from the URI, and filters matching on them would otherwise see them empty.
        MockHttpServletRequest request = new MockHttpServletRequest("POST", servletPath + (pathInfo == null ? "" : pathInfo));
        request.setServletPath(servletPath);
        request.setPathInfo(pathInfo);
        request.setContentType("multipart/form-data; boundary=B");
        // Two parts: a text field carrying the given key, then a file part named file with content
        // abc, closed by --B--.
        request.setContent(("--B\r\nContent-Disposition: form-data; name=\"" + field + "\"\r\n\r\n" + key + "\r\n--B\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\nabc\r\n--B--\r\n").getBytes(StandardCharsets.UTF_8));
        return request;
    }

    @Test
    public void aMultipartFieldWithAnExpressionIsRefusedAsAPlainOneAndAnUploadPasses() throws Exception {
        // Both Struts pages get a redirectUrl field carrying a ${...} expression; each must be
        // stopped before the servlet with status 400.
        for (String page : new String[] { "/LoginManual.do", "/ShowFile.do" }) {
            MockHttpServletResponse refused = new MockHttpServletResponse();
            filters(page).doFilter(upload(page, null, "redirectUrl", "/ShowWorkList.do?a=${x}"), refused);
            assertNull(page, reached);
            assertEquals(400, refused.getStatus());
        }
        MockHttpServletResponse refused = new MockHttpServletResponse();
        // Same check on the API path, this time with the expression in parameterKey.
        filters("/api/*").doFilter(upload("/api", "/system/parameters/create", "parameterKey", "${x}"), refused);
        assertNull(reached);
        assertEquals(400, refused.getStatus());

        // With a plain key the request passes; the request reaching the servlet may be wrapped,
        // and getNativeRequest finds the multipart one whose field and file must survive the
        // filters.
        filters("/api/*").doFilter(upload("/api", "/system/parameters/create", "parameterKey", "mail.host"), new MockHttpServletResponse());
        MultipartHttpServletRequest passed = WebUtils.getNativeRequest(reached, MultipartHttpServletRequest.class);
        assertEquals("mail.host", passed.getParameter("parameterKey"));
        assertEquals("abc", new String(passed.getFile("file").getBytes(), StandardCharsets.UTF_8));
    }

    /** The request of the signed-in administrator to the dispatcher; its answer. */
    private static MockHttpServletResponse api(DispatcherServlet dispatcher, String method, String path, String json, String category)
            throws Exception {
        // Built on the program's servlet context, so the dispatcher finds the root context
        // attribute that start set there.
        MockHttpServletRequest request = new MockHttpServletRequest(context.getServletContext(), method, "/api" + path);
        request.setServletPath("/api");
        request.setPathInfo(path);
        request.getSession().setAttribute("username", "admin");
        request.addHeader("Accept", "application/json");
        if (json != null) {
            request.setContentType("application/json");
            request.setContent(json.getBytes(StandardCharsets.UTF_8));
        }
        if (category != null) {
            request.setParameter("category", category);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        dispatcher.service(request, response);
        return response;
    }

    @Test
    public void theParametersOfACategoryComeBackAsJsonEachOnce() throws Exception {
        DispatcherServlet dispatcher = new DispatcherServlet();
        // The dispatcher builds its own context from spring-servlet.xml, with the root context
        // from the servlet context as its parent.
        dispatcher.setContextConfigLocation("/WEB-INF/spring-servlet.xml");
        dispatcher.init(new MockServletConfig(context.getServletContext(), "spring"));
        try {
            // Creates two parameters in category mail: a string one and a combo box with two
            // values. Each fragment is spliced after "parameterKey": to complete a JSON object.
            for (String parameter : new String[] { "\"mail.host\",\"parameterType\":\"STRING\",\"value\":\"v\"",
                    "\"mail.port\",\"parameterType\":\"COMBOBOX\",\"value\":\"25\",\"comboValues\":[{\"value\":\"25\"},{\"value\":\"587\"}]" }) {
                String created = api(dispatcher, "POST", "/system/parameters/create", "{\"parameterKey\":" + parameter
                        + ",\"categoryName\":\"mail\"}", null).getContentAsString();
                assertTrue(created, created.contains("\"success\":true"));
            }
            MockHttpServletResponse found = api(dispatcher, "GET", "/system/parameters/category", null, "mail");
            assertEquals(200, found.getStatus());
            String json = found.getContentAsString();
            assertTrue(json, json.startsWith("[") && json.contains("mail.host") && json.contains("587"));
            // mail.port must appear only once: its first and last index coincide, so a parameter
            // repeated per combo value would fail here.
            assertEquals(json, json.indexOf("mail.port"), json.lastIndexOf("mail.port"));
        } finally {
            dispatcher.destroy();
        }
    }

    /** An action that leaves the "message" flag in the session (the full-text search without a phrase, as the upload does). */
    @Test
    public void theTaskListShowsNoStaleMessageFlag() throws Exception {
        // A fresh CookieManager is installed as the JVM-wide default for these page loads, and the
        // previous handler is put back in finally.
        CookieHandler cookies = CookieHandler.getDefault();
        CookieHandler.setDefault(new CookieManager());
        try (WebPages pages = new WebPages()) {
            // A search with an empty phrase leaves the message flag in the session; the next page
            // must not render it as the text true.
            pages.get("/FullTextSearchResult.do?fraza=", "admin");
            String tasks = pages.get("/ShowWorkList.do", "admin");
            assertFalse(tasks, tasks.contains(">true<"));
        } finally {
            CookieHandler.setDefault(cookies);
        }
    }

    /** The start of an unknown process ends on the failure page, which says so. */
    @Test
    public void aFailedStartSaysSo() throws Exception {
        try (WebPages pages = new WebPages()) {
            String page = pages.get("/CreateProcess.do?processId=nosuch", "admin");
            // The page reached after the failed start must contain the generic failure text.
            assertTrue(page, page.contains("The action failed."));
        }
    }
}
