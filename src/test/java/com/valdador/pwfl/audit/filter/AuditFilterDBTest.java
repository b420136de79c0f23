package com.valdador.pwfl.audit.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.TestSchema;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.util.TestBeans;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.PropertyConfigurator;
import org.hibernate.dialect.PostgreSQLDialect;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The audit filter around a request to the sign-in servlet: the request is timed and its audit (type, user, the
 * success the servlet reports, the parameters) is written to pm_audits through the AUDIT.AUDIT_ALL log.
 */
public class AuditFilterDBTest {

    private static final String SCHEMA = "test_audit_filter";

    @BeforeClass
    public static void setUp() throws Exception {
        TestSchema.create(SCHEMA);
        try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
                Statement s = c.createStatement()) {
            s.execute("create table pm_audits (id int8 primary key, userid varchar(255), ipaddress varchar(255), threadid varchar(255), "
                    + "audittype varchar(255), auditcategory varchar(255), auditstarted int8, auditstopped int8, auditduration int8, "
                    + "auditsuccess boolean, auditparams text)");
        }
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setUrl(TestSchema.url(SCHEMA));
        ds.setUser(TestSchema.USER);
        ds.setPassword(TestSchema.PASSWORD);
        DataSourceFactory.bindDataSource(ds);
        NativeSqlUtils.setDialect(new PostgreSQLDialect());
        // the program's log configuration, with its database appender on AUDIT.AUDIT_ALL (another test may have shut log4j down)
        PropertyConfigurator.configure(AuditFilterDBTest.class.getResource("/log4j.properties"));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestSchema.drop(SCHEMA);
    }

    @Test
    public void signInIsStoredWithTheSuccessTheServletReports() throws Exception {
        SequenceService sequences = (SequenceService) Proxy.newProxyInstance(SequenceService.class.getClassLoader(),
                new Class<?>[] {SequenceService.class}, (proxy, method, args) -> method.getName().equals("sequenceExist") ? Boolean.TRUE : 77L);
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/plusworkflow/com.talrarex.servlet.authorization.UserAuthorizationServlet.customServlet");
        request.setServletPath("/com.talrarex.servlet.authorization.UserAuthorizationServlet.customServlet");
        request.setParameter("username", "jkowalski");
        try (TestBeans beans = TestBeans.install("sequenceService", sequences)) {
            AuditFilter filter = new AuditFilter();
            filter.init(new MockFilterConfig());
            filter.doFilter(request, new MockHttpServletResponse(), (req, res) -> req.setAttribute("auditSuccess", true));
        }

        try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
                Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("select id, userid, audittype, auditsuccess, auditparams from pm_audits")) {
            assertTrue(rs.next());
            assertEquals(77L, rs.getLong(1));
            assertEquals("jkowalski", rs.getString(2));
            assertEquals("AUDIT_LOG_IN", rs.getString(3));
            assertTrue(rs.getBoolean(4));
            assertTrue(rs.getString(5), rs.getString(5).contains("jkowalski"));
        }
    }
}
