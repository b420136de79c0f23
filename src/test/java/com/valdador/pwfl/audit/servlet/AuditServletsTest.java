/*
 * Tests the three audit JSON servlets against an audit service built as a dynamic proxy over one
 * statistics audit. Each test installs its beans through TestBeans inside try-with-resources, so
 * they are closed as soon as the servlet call returns, and then parses the mock response body as
 * JSON. The class setup configures the workflow engine and creates the user the audit names, and
 * the details test expects that user's first and last name as the display name. The details test
 * also depends on the message that auditService() registers in the Spring message source.
 */
package com.valdador.pwfl.audit.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.object.AuditFetchResult;
import com.valdador.pwfl.audit.service.AuditService;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.TestBeans;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The servlets of the audit view: the list of audit types, a page of audits, and the details of one audit, each
 * answering JSON from what the audit service holds (here one stored statistics audit, id 41).
 */
public class AuditServletsTest {

    /**
     * Gives the start as 1000 and the stop as 3500 so that the stored duration agrees with them:
     * 3500 - 1000 = 2500.
     */
    private static Audit statsAudit() {
        Audit audit = new Audit();
        audit.setId(41);
        audit.setUserId("jkowalski");
        audit.setAuditType(AuditTypes.AUDIT_STATS.name());
        // Three key=value pairs joined by the @AUDIT_PARAM@ marker; the details test expects
        // statType and startDate to come back as separate, named parameters.
        audit.setAuditParams("statType=procStat@AUDIT_PARAM@startDate=2026-01-01@AUDIT_PARAM@endDate=2026-01-31");
        audit.setAuditStarted(1000L);
        audit.setAuditStopped(3500L);
        audit.setAuditDuration(2500L);
        audit.setAuditSuccess(true);
        return audit;
    }

    /** An audit service holding the one audit. */
    private static TestBeans auditService() {
        // Built once and captured by the handler, so getAudit and getAudits hand out the same
        // instance.
        Audit audit = statsAudit();
        // The handler dispatches on the method name alone, so overloads of a name get the same
        // answer whatever their argument types.
        AuditService service = (AuditService) Proxy.newProxyInstance(AuditService.class.getClassLoader(), new Class<?>[] {AuditService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getAudit")) {
                        // Only id 41 yields the audit and any other id yields null; the argument
                        // is cast to Long, so the id must arrive boxed as a long.
                        return audit.getId() == (Long) args[0] ? audit : null;
                    }
                    // Paging and sorting arguments are ignored: every page holds this one audit
                    // with a count of 1, which the page test reads back as total.
                    if (method.getName().equals("getAudits")) {
                        AuditFetchResult result = new AuditFetchResult();
                        result.setAudits(Collections.singletonList(audit));
                        result.setCount(1);
                        return result;
                    }
                    // Any other service method throws, so a servlet that calls something
                    // unexpected fails the test instead of quietly getting null.
                    throw new UnsupportedOperationException(method.getName());
                });
        TestBeans beans = TestBeans.install("auditService", service);
        // The details test expects this text as the statistic type's name, so the servlet's label
        // for the type is looked up under this key in the default locale.
        SpringContext.getInstance().getBean("messageSource", StaticMessageSource.class)
                .addMessage("Statystyka_procesow", Locale.getDefault(), "Process statistics");
        return beans;
    }

    @BeforeClass
    public static void engineUser() throws Exception {
        // Configuring with empty properties gives the engine its default settings, which the admin
        // interface on the next line relies on.
        Shark.configure(new Properties());
        UserGroupAdministration users = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
        // The group is created first because createUser names it as the user's group.
        users.createGroup("staff", "Staff");
        users.createUser("staff", "jkowalski", "x", "Jan", "Kowalski", "jk@example.com");
    }

    @Test
    public void auditTypesAreListedByIdAndName() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // No service is installed; the test only checks that AUDIT_STATS is somewhere in the list,
        // so order and other entries are not pinned.
        try (TestBeans beans = TestBeans.install()) {
            new GetAuditTypes().doGet(new MockHttpServletRequest(), response);
        }
        JSONArray types = new JSONArray(response.getContentAsString());
        boolean found = false;
        for (int i = 0; i < types.length(); i++) {
            // The |= keeps found true once any entry matches; later entries cannot reset it.
            found |= types.getJSONObject(i).getString("auditTypeId").equals("AUDIT_STATS");
        }
        assertTrue(found);
    }

    @Test
    public void auditPageListsTheAuditsWithTheirTotal() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter("start", "0");
        request.setParameter("limit", "25");
        // Sort is a JSON array of property/direction objects; the proxy ignores it, so this checks
        // only that the servlet accepts the format.
        request.setParameter("sort", "[{\"property\":\"auditStarted\",\"direction\":\"ASC\"}]");
        MockHttpServletResponse response = new MockHttpServletResponse();
        try (TestBeans beans = auditService()) {
            new GetAudits().doPost(request, response);
        }
        JSONObject answer = new JSONObject(response.getContentAsString());
        assertEquals(1, answer.getInt("total"));
        assertEquals("41", answer.getJSONArray("audits").getJSONObject(0).getString("auditId"));
    }

    /** A page that cannot be read (here no start and limit given) is answered as an error, not as an empty page. */
    @Test
    public void auditPageWithoutStartAndLimitIsAnError() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        try (TestBeans beans = auditService()) {
            // The request carries no parameters at all, and the test expects a 500 status instead
            // of a page.
            new GetAudits().doPost(new MockHttpServletRequest(), response);
        }
        assertEquals(500, response.getStatus());
    }

    @Test
    public void auditDetailsShowTheFormattedParameters() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The id travels as text; the servlet must turn it into the long the proxy compares with
        // 41.
        request.setParameter("auditId", "41");
        MockHttpServletResponse response = new MockHttpServletResponse();
        try (TestBeans beans = auditService()) {
            new GetAuditDetails().doGet(request, response);
        }
        JSONObject answer = new JSONObject(response.getContentAsString());
        assertTrue(answer.getBoolean("success"));
        JSONObject details = answer.getJSONObject("auditDetails");
        assertEquals("Jan Kowalski", details.getJSONObject("mainInfo").getString("userName"));
        // The statistic type's code comes back as the text registered under its message key, not
        // as the raw value.
        assertEquals("Process statistics", params(details).get("AUDIT_PARAM_STAT_TYPE_NAME"));
        assertEquals("2026-01-01", params(details).get("AUDIT_PARAM_DATE_FROM"));
    }

    /**
     * Turns the detailsInfo array of paramName/paramValue objects into a map; if a name repeats,
     * the last value wins.
     */
    private static Map<String, String> params(JSONObject details) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        JSONArray params = details.getJSONArray("detailsInfo");
        for (int i = 0; i < params.length(); i++) {
            map.put(params.getJSONObject(i).getString("paramName"), params.getJSONObject(i).getString("paramValue"));
        }
        return map;
    }
}
