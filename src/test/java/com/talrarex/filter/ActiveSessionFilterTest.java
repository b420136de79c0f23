/*
 * Runs ActiveSessionFilter on three anonymous mock requests, each with no session user. A plain
 * page request is forwarded to the login with its target kept, an XMLHttpRequest gets 401, and a
 * login call goes through to the chain.
 */
package com.talrarex.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.enhydra.shark.Shark;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The filter in front of the program's pages (web.xml): without a logged-in user a page goes to Login.do,
 * remembering where it was going, a script's call gets 401, and the login's own paths pass.
 */
public class ActiveSessionFilterTest {

    @Test
    public void anonymousRequestsGoToTheLoginOrGet401AndLoginPathsPass() throws Exception {
        // The workflow engine is configured with empty properties before the filter is
        // initialised.
        Shark.configure(new Properties());
        ActiveSessionFilter filter = new ActiveSessionFilter();
        filter.init(new MockFilterConfig());

        MockHttpServletRequest page = new MockHttpServletRequest("GET", "/ShowWorkList.do");
        page.setParameter("tab", "1");
        MockHttpServletResponse pageResponse = new MockHttpServletResponse();
        filter.doFilter(page, pageResponse, new MockFilterChain());
        assertEquals("/Login.do", pageResponse.getForwardedUrl());
        // The kept target is the path plus its query string: "/ShowWorkList.do" and "tab=1" give
        // "/ShowWorkList.do?tab=1".
        assertEquals("/ShowWorkList.do?tab=1", page.getAttribute("redirectUrl"));

        MockHttpServletRequest xhr = new MockHttpServletRequest("GET", "/ShowWorkList.do");
        // This header marks the request as a script call, which the filter answers with 401
        // instead of a forward.
        xhr.addHeader("X-Requested-With", "XMLHttpRequest");
        MockHttpServletResponse xhrResponse = new MockHttpServletResponse();
        MockFilterChain xhrChain = new MockFilterChain();
        filter.doFilter(xhr, xhrResponse, xhrChain);
        assertEquals(401, xhrResponse.getStatus());
        // A null request on the chain means the filter stopped the request and never called the
        // chain.
        assertNull(xhrChain.getRequest());

        MockHttpServletRequest login = new MockHttpServletRequest("POST", "/api/authentication/login");
        MockFilterChain loginChain = new MockFilterChain();
        filter.doFilter(login, new MockHttpServletResponse(), loginChain);
        // The chain received the same request object, so the login path went through unchanged.
        assertEquals(login, loginChain.getRequest());
    }
}
