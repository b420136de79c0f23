package com.valdador.pwfl.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.util.TestBeans;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** 001's request filters: the URL parameter check and the limits of anonymous accounts. */
public class Filters001Test {

    private static MockFilterChain run(javax.servlet.Filter filter, MockHttpServletRequest request, MockHttpServletResponse response)
            throws Exception {
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        return chain;
    }

    @Test
    public void urlFilterStopsExpressionsAndForeignRedirectsButLetsThePasswordOfTheLoginThrough() throws Exception {
        UrlSecurityFilter filter = new UrlSecurityFilter();

        MockHttpServletRequest expression = new MockHttpServletRequest("GET", "/ShowWorkListAction.do");
        expression.setServletPath("/ShowWorkListAction.do");
        expression.setParameter("q", "${7*7}");
        MockHttpServletResponse refused = new MockHttpServletResponse();
        assertNull(run(filter, expression, refused).getRequest());
        assertEquals(400, refused.getStatus());

        MockHttpServletRequest foreign = new MockHttpServletRequest("GET", "/Login.do");
        foreign.setServletPath("/Login.do");
        foreign.setServerName("www.example.org");
        foreign.setParameter("redirect", "http://evil.example/phish");
        MockHttpServletResponse refusedToo = new MockHttpServletResponse();
        assertNull(run(filter, foreign, refusedToo).getRequest());
        assertEquals(400, refusedToo.getStatus());

        MockHttpServletRequest own = new MockHttpServletRequest("GET", "/Login.do");
        own.setServletPath("/Login.do");
        own.setServerName("www.example.org");
        own.setParameter("redirect", "https://example.org/ShowWorkListAction.do");
        own.setParameter("password", "${secret}");
        assertNotNull(run(filter, own, new MockHttpServletResponse()).getRequest());
    }

    @Test
    public void anAnonymousAccountReachesOnlyTheListedPages() throws Exception {
        User guest = new User();
        guest.setUserName("guest");
        guest.setAnonymous(true);
        User jan = new User();
        jan.setUserName("jan");
        UserInfoCache cache = new UserInfoCache() {
            @Override
            public UserInfo get(String username) {
                return new UserInfo("guest".equals(username) ? guest : jan);
            }
        };
        try (TestBeans beans = TestBeans.install("userInfoCache", cache)) {
            AnonymousUserFilter filter = new AnonymousUserFilter();
            assertNotNull(run(filter, request("guest", "/CreateProcess.do"), new MockHttpServletResponse()).getRequest());

            MockHttpServletResponse refused = new MockHttpServletResponse();
            assertNull(run(filter, request("guest", "/Administration.do"), refused).getRequest());
            assertEquals(400, refused.getStatus());

            MockHttpServletResponse blacklisted = new MockHttpServletResponse();
            assertNull(run(filter, request("guest", "/api/activities/advanced/my/count"), blacklisted).getRequest());
            assertEquals(400, blacklisted.getStatus());

            assertNotNull(run(filter, request("jan", "/Administration.do"), new MockHttpServletResponse()).getRequest());
        }
    }

    private static MockHttpServletRequest request(String user, String path) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
        request.setServletPath(path);
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("username", user);
        request.setSession(session);
        return request;
    }
}
