/*
 * Starts the whole program on its own schema and drives the licence-loading servlet, built from
 * its web.xml entry, through three cases. The first request has no signed-in user. The second is
 * signed in with the held licence data cleared. The third comes after a preview upload that the
 * preview servlet marks as a bad file. The two signed-in cases are checked by one helper, which
 * expects the invalid-licence error and an empty pm_license table. The finally block stops the
 * program and puts back the Spring context that was current before.
 */
package com.valdador.pwfl.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrarex.servlet.extension.SAPContentServerDBTest;
import com.talrarex.util.PlusWorkflow;
import com.valdador.pwfl.license.TempLicenseFile;
import com.valdador.pwfl.license.exceptions.LicenseInvalidException;
import com.valdador.pwfl.license.internal.LicenseServiceImpl;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.WebXml;

import java.io.File;

import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Loading a licence (LicenseLoad at its web.xml URL, the started program's licenseService): signed out it answers
 * nothing, as the other licence servlets; signed in, with nothing previewed or after the preview of a file that is
 * no licence, it answers the invalid-licence error and pm_license stays empty.
 */
public class LicenseLoadDBTest {

    private static final String SCHEMA = "test_license_load";
    private static final String LOAD = "/com.valdador.pwfl.servlet.LicenseLoad.customServlet";
    private static final String PREVIEW = "/com.valdador.pwfl.servlet.LicensePreview.customServlet";

    /**
     * Calls service directly, so no filters run and the servlet sees only what the mock request
     * carries.
     */
    private static MockHttpServletResponse call(HttpServlet servlet, MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    private static MockHttpServletRequest signedIn(String url) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", url);
        // The username session attribute is what separates these requests from the signed-out one.
        request.getSession().setAttribute("username", "admin");
        return request;
    }

    private static void refused(HttpServlet load, JdbcTemplate db) throws Exception {
        JSONObject answer = new JSONObject(call(load, signedIn(LOAD)).getContentAsString());
        assertFalse(answer.getBoolean("success"));
        // Compares with the message of a freshly built exception, so the check follows the
        // translated text rather than a fixed string.
        assertEquals(new LicenseInvalidException().getMessageTranslated(), answer.getString("errortext"));
        assertEquals(0, (int) db.queryForObject("select count(*) from pm_license", Integer.class));
    }

    @Test
    public void signedOutItAnswersNothingAndWithNoLicenceReadItStoresNothing() throws Exception {
        // Kept so that stopProgram can restore the context that was current before this program
        // started.
        ApplicationContext previous = SpringContext.getInstance();
        XmlWebApplicationContext context = SAPContentServerDBTest.startProgram(SCHEMA);
        try {
            JdbcTemplate db = new JdbcTemplate(context.getBean(DataSource.class));
            HttpServlet load = WebXml.servlet(LOAD);
            // With no session attribute the body must be empty, not a JSON refusal.
            assertEquals("", call(load, new MockHttpServletRequest("POST", LOAD)).getContentAsString());

            // Clearing both held values makes the load run with nothing previewed.
            TempLicenseFile.getInstance().setLicenseData(null);
            TempLicenseFile.getInstance().setPublicKey(null);
            refused(load, db);

            // Points basePath at an existing directory, the JVM temp dir, before the preview step
            // runs.
            PlusWorkflow.basePath = new File(System.getProperty("java.io.tmpdir")).getPath();
            MockHttpServletRequest upload = signedIn(PREVIEW);
            upload.setContentType("multipart/form-data; boundary=LIC");
            // Two short parts joined by the service's separator, encoded as ISO-8859-1 so each
            // character becomes one byte; the preview must answer badfile true for this content.
            upload.setContent(("--LIC\r\nContent-Disposition: form-data; name=\"file\"; filename=\"plus.lic\"\r\n\r\n0a0b"
                    + new LicenseServiceImpl().getCipkerSep() + "0c0d\r\n--LIC--\r\n").getBytes("ISO-8859-1"));
            assertTrue(new JSONObject(call(WebXml.servlet(PREVIEW), upload).getContentAsString()).getBoolean("badfile"));
            // After a failed preview the load still refuses, just as it does with nothing
            // previewed.
            refused(load, db);
        } finally {
            SAPContentServerDBTest.stopProgram(context, previous, SCHEMA);
        }
    }
}
