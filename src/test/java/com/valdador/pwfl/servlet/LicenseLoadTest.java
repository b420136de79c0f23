package com.valdador.pwfl.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.license.License;
import com.valdador.pwfl.license.LicenseData;
import com.valdador.pwfl.license.LicenseService;
import com.valdador.pwfl.license.TempLicenseFile;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.util.WebXml;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The row that LicenseLoad hands to the licence service for a previewed licence carries the dates field that
 * TrialTimerTask decrypts and checks: "created;last seen", both the licence's created date. No licence is made: a
 * stand-in service reads the previewed bytes as the eight values that reading a licence gives, and keeps the row it
 * is given to save.
 */
public class LicenseLoadTest {

    @Test
    public void theStoredRowCarriesTheCreatedDateAsItsDates() throws Exception {
        List<String> parameters = Arrays.asList("Firma", "0", "0", "0", "2026-01-05 10:00:00", "0", "0", "0");
        List<License> saved = new ArrayList<>();
        LicenseService service = (LicenseService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { LicenseService.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("save")) {
                        saved.add((License) args[0]);
                    }
                    return method.getName().equals("readLicenseFromDB") ? parameters : null;
                });
        TempLicenseFile.getInstance().setLicenseData("previewed".getBytes());
        TempLicenseFile.getInstance().setPublicKey("previewed".getBytes());
        String load = "/com.valdador.pwfl.servlet.LicenseLoad.customServlet";
        MockHttpServletRequest request = new MockHttpServletRequest("POST", load);
        request.getSession().setAttribute("username", "admin");
        MockHttpServletResponse response = new MockHttpServletResponse();
        try (TestBeans beans = TestBeans.install("licenseService", service)) {
            WebXml.servlet(load).service(request, response);
        } finally {
            TempLicenseFile.getInstance().setLicenseData(null);
            TempLicenseFile.getInstance().setPublicKey(null);
        }
        assertEquals("{\"success\":true}", response.getContentAsString());
        String dates = TextCipher.decrypt(new String(saved.get(0).getDates()));
        assertArrayEquals(new String[] { "2026-01-05 10:00:00", "2026-01-05 10:00:00" }, dates.split(LicenseData.getDatesSeparator()));
    }
}
