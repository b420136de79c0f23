/*
 * Posts a hand-built multipart upload to the LicensePreview servlet, with a licence service bean
 * installed only for the call. It then checks that the JSON answer flags the file as bad while
 * still echoing its file name.
 */
package com.valdador.pwfl.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.util.PlusWorkflow;
import com.valdador.pwfl.license.internal.LicenseServiceImpl;
import com.valdador.pwfl.util.TestBeans;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The licence preview reads an uploaded file with the program's licence service; a file that is no licence is refused. */
public class LicensePreviewTest {

    @Test
    public void aFileThatIsNoLicenceIsAnsweredAsABadFile() throws Exception {
        // The base path is a static field set to the system temp directory before the call; being
        // static, it stays set for later tests in the same JVM.
        PlusWorkflow.basePath = new File(System.getProperty("java.io.tmpdir")).getPath();
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/com.valdador.pwfl.servlet.LicensePreview.customServlet");
        request.getSession().setAttribute("username", "admin");
        request.setContentType("multipart/form-data; boundary=LIC");
        // The body is one part named file, between boundary lines of LIC. Its content is plain
        // text, so the licence service cannot read it as a licence; ISO-8859-1 keeps each
        // character as one byte.
        request.setContent(("--LIC\r\nContent-Disposition: form-data; name=\"file\"; filename=\"plus.lic\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nnot a licence\r\n--LIC--\r\n").getBytes("ISO-8859-1"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        // try-with-resources puts the earlier Spring context back even if doPost throws.
        try (TestBeans beans = TestBeans.install("licenseService", new LicenseServiceImpl())) {
            new LicensePreview().doPost(request, response);
        }
        JSONObject answer = new JSONObject(response.getContentAsString());
        assertTrue(answer.getBoolean("badfile"));
        // The first entry of data carries the file name taken from the part's Content-Disposition
        // header.
        assertEquals("plus.lic", answer.getJSONArray("data").getJSONObject(0).getString("filename"));
    }
}
