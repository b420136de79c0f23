/*
 * Tests three request filters by calling each one's doFilter directly with Spring mock requests.
 * Every call gets a fresh MockFilterChain, so a non-null chain request means the filter passed the
 * request on, and a null one means it stopped it. A refusal is checked by status 400. The beans
 * these filters look up are stubbed and put in place with TestBeans.install inside
 * try-with-resources, so they hold only for that block.
 */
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
public class FiltersTest {

    /**
     * A new chain per call keeps getRequest() tied to this one call: it is null exactly when the
     * filter did not call chain.doFilter.
     */
    private static MockFilterChain run(javax.servlet.Filter filter, MockHttpServletRequest request, MockHttpServletResponse response)
            throws Exception {
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        return chain;
    }

    @Test
    public void urlFilterStopsExpressionsAndForeignRedirectsButLetsThePasswordOfTheLoginThrough() throws Exception {
        UrlSecurityFilter filter = new UrlSecurityFilter();

        // An expression like ${7*7} in an ordinary parameter of an ordinary page is expected to be
        // refused with 400 before the page is reached.
        MockHttpServletRequest expression = new MockHttpServletRequest("GET", "/ShowWorkListAction.do");
        expression.setServletPath("/ShowWorkListAction.do");
        expression.setParameter("q", "${7*7}");
        MockHttpServletResponse refused = new MockHttpServletResponse();
        assertNull(run(filter, expression, refused).getRequest());
        assertEquals(400, refused.getStatus());

        // The redirect target names a host other than the request's server name, so the filter
        // must refuse it even on the login page.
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
        // The stub returns the anonymous guest for the name "guest" and the ordinary user for any
        // other name, so each request's session user picks the account.
        UserInfoCache cache = new UserInfoCache() {
            @Override
            public UserInfo get(String username) {
                return new UserInfo("guest".equals(username) ? guest : jan);
            }
        };
        // The stub cache is installed as the bean named userInfoCache only for the try block.
        try (TestBeans beans = TestBeans.install("userInfoCache", cache)) {
            AnonymousUserFilter filter = new AnonymousUserFilter();
            // CreateProcess.do is one of the pages an anonymous account may reach.
            assertNotNull(run(filter, request("guest", "/CreateProcess.do"), new MockHttpServletResponse()).getRequest());

            MockHttpServletResponse refused = new MockHttpServletResponse();
            assertNull(run(filter, request("guest", "/Administration.do"), refused).getRequest());
            assertEquals(400, refused.getStatus());

            MockHttpServletResponse blacklisted = new MockHttpServletResponse();
            // This path is refused to the anonymous account even though it is an API read, so the
            // filter also checks against a list of refused paths.
            assertNull(run(filter, request("guest", "/api/activities/advanced/my/count"), blacklisted).getRequest());
            assertEquals(400, blacklisted.getStatus());

            // The same page that was refused to the guest passes for a non-anonymous user, so the
            // limit depends on the account's anonymous flag.
            assertNotNull(run(filter, request("jan", "/Administration.do"), new MockHttpServletResponse()).getRequest());
        }
    }

    /**
     * The filter finds the user through the session attribute "username". The servlet path is set
     * by hand because the mock request does not derive it from the URI.
     */
    private static MockHttpServletRequest request(String user, String path) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
        request.setServletPath(path);
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("username", user);
        request.setSession(session);
        return request;
    }

    @Test
    public void basicAuthenticationPassesRequestsWithoutItAndRefusesAnUnknownDomainBeforeAnyLogin() throws Exception {
        // Every method of the authorization proxy records its first and third arguments as
        // "first@third" and returns the first. The list therefore counts every login attempt.
        java.util.List<String> logins = new java.util.ArrayList<>();
        com.valdador.pwfl.web.security.UserAuthorization authorization = (com.valdador.pwfl.web.security.UserAuthorization)
                java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] { com.valdador.pwfl.web.security.UserAuthorization.class }, (p, m, a) -> {
                            logins.add(a[0] + "@" + a[2]);
                            return a[0];
                        });
        // The domain service proxy answers null to every call, so no domain is ever found.
        com.valdador.pwfl.administration.user.DomainService domains = (com.valdador.pwfl.administration.user.DomainService)
                java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] { com.valdador.pwfl.administration.user.DomainService.class }, (p, m, a) -> null);
        try (TestBeans beans = TestBeans.install("userAuthorization", authorization, "domainService", domains)) {
            BasicAuthFilter filter = new BasicAuthFilter();
            // A request without an Authorization header passes untouched.
            MockHttpServletRequest plain = new MockHttpServletRequest("GET", "/api/processes/types");
            assertNotNull(run(filter, plain, new MockHttpServletResponse()).getRequest());

            MockHttpServletRequest foreign = new MockHttpServletRequest("GET", "/api/processes/types");
            // The credentials are "corp/jan:secret" in Base64. The expected message shows that the
            // part before the slash is read as the domain.
            foreign.addHeader("Authorization", "Basic " + java.util.Base64.getEncoder()
                    .encodeToString("corp/jan:secret".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            MockHttpServletResponse refused = new MockHttpServletResponse();
            assertNull(run(filter, foreign, refused).getRequest());
            assertEquals(400, refused.getStatus());
            assertEquals("Domain corp does not exist", refused.getContentAsString());
            // No login was recorded, so the unknown domain is refused before the authorization
            // bean is called.
            assertEquals(0, logins.size());
        }
    }
}
