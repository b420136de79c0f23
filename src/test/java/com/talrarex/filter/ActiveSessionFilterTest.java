package com.talrarex.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.util.WebXml;

import java.util.Properties;

import javax.servlet.Filter;

import org.enhydra.shark.Shark;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The filter in front of the program's pages (web.xml): without a logged-in user a page goes to Login.do,
 * remembering where it was going, a script's call gets 401, and the login's own paths pass.
 */
public class ActiveSessionFilterTest {

    @Test
    public void anonymousRequestsGoToTheLoginOrGet401AndLoginPathsPass() throws Exception {
        Shark.configure(new Properties());
        ActiveSessionFilter filter = new ActiveSessionFilter();
        filter.init(new MockFilterConfig());

        MockHttpServletRequest page = new MockHttpServletRequest("GET", "/ShowWorkList.do");
        page.setParameter("tab", "1");
        MockHttpServletResponse pageResponse = new MockHttpServletResponse();
        filter.doFilter(page, pageResponse, new MockFilterChain());
        assertEquals("/Login.do", pageResponse.getForwardedUrl());
        assertEquals("/ShowWorkList.do?tab=1", page.getAttribute("redirectUrl"));

        MockHttpServletRequest xhr = new MockHttpServletRequest("GET", "/ShowWorkList.do");
        xhr.addHeader("X-Requested-With", "XMLHttpRequest");
        MockHttpServletResponse xhrResponse = new MockHttpServletResponse();
        MockFilterChain xhrChain = new MockFilterChain();
        filter.doFilter(xhr, xhrResponse, xhrChain);
        assertEquals(401, xhrResponse.getStatus());
        assertNull(xhrChain.getRequest());

        MockHttpServletRequest login = new MockHttpServletRequest("POST", "/api/authentication/login");
        MockFilterChain loginChain = new MockFilterChain();
        filter.doFilter(login, new MockHttpServletResponse(), loginChain);
        assertEquals(login, loginChain.getRequest());
    }

    private static MockHttpServletResponse wsdl(Filter filter) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/services/ArchiveServices");
        request.setServletPath("/services/ArchiveServices");
        request.setQueryString("wsdl");
        request.setParameter("wsdl", "");
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, new MockFilterChain(WebXml.servlet("/services/ArchiveServices")));
        return response;
    }

    /**
     * The archive web service signs each SOAP call in itself, so its callers need no session; the licence check stays:
     * while the licence blocks the program the call goes to Logout.do, as a page of a user other than admin does.
     */
    @Test
    public void soapCallsOfTheArchiveServiceNeedNoSessionButTheLicence() throws Exception {
        Shark.configure(new Properties());
        Filter filter = WebXml.filter("activeSessionFilter");
        try {
            LicenseAccessor.setLdToNull();
            MockHttpServletResponse blocked = wsdl(filter);
            assertEquals("/Logout.do", blocked.getForwardedUrl());
            assertEquals("", blocked.getContentAsString());

            // the state LicenseVerificator leaves after it has validated a licence
            ReflectionTestUtils.invokeMethod(LicenseAccessor.getInstance(), "setIsAllBlocked", false);
            MockHttpServletResponse licensed = wsdl(filter);
            assertEquals(200, licensed.getStatus());
            assertTrue(licensed.getContentAsString(), licensed.getContentAsString().contains("ArchiveServices"));
        } finally {
            LicenseAccessor.setLdToNull();
        }
    }

    /** While the licence blocks the program, admin on a page below a folder goes to the licence page of the root. */
    @Test
    public void adminBelowAFolderGoesToTheLicencePage() throws Exception {
        Shark.configure(new Properties());
        LicenseAccessor.setLdToNull();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/documents/1/show.do");
        request.setServletPath("/documents");
        request.setPathInfo("/1/show.do");
        request.getSession().setAttribute("username", "admin");
        MockHttpServletResponse response = new MockHttpServletResponse();
        WebXml.filter("activeSessionFilter").doFilter(request, response, new MockFilterChain());
        assertEquals("/License.do", response.getForwardedUrl());
    }
}
