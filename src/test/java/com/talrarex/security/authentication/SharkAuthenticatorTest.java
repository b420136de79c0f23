/*
 * Tests sign-in through SharkAuthenticator against a freshly configured Shark engine, with the
 * program's user service replaced by a proxy. Before each test the engine gets the group "office"
 * and three users, and the proxy is handed to TestBeans.install under the name "userService".
 * After each test that bean is closed, the Spring context cleared and the engine reconfigured
 * empty, so no test sees another's users or beans. Each test calls signIn and checks its result
 * and the session's attributes.
 */
package com.talrarex.security.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.TestBeans;

import java.lang.reflect.Proxy;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * Sign-in with the program's own users: the engine must accept login and password (or, for
 * single sign-on, know the user), a deactivated user is refused, and only a signed-in user is put
 * into the session.
 */
public class SharkAuthenticatorTest {

    private TestBeans beans;

    @Before
    public void engineWithUsers() throws Exception {
        Shark.configure(new Properties());
        UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
        uga.createGroup("office", "");
        uga.createUser("office", "jan", "secret", "Jan", "Nowak", null);
        uga.createUser("office", "ewa", "secret", "Ewa", "Kowalska", null);
        // Created with an empty password, the case the domain-user test signs in with.
        uga.createUser("office", "firma/ola", "", "Ola", "Nowak", null);

        User jan = new User("jan", "x");
        jan.setActive(true);
        User ewa = new User("ewa", "x");
        ewa.setActive(false);
        // Only a two-argument getUser call gets an answer: "jan" yields the active user, "ewa" the
        // inactive one, any other login null; every other call gets null.
        UserService users = (UserService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { UserService.class },
                (proxy, method, args) -> "getUser".equals(method.getName()) && args.length == 2
                        ? ("jan".equals(args[0]) ? jan : "ewa".equals(args[0]) ? ewa : null) : null);
        // Kept so reset can close exactly what was installed here.
        beans = TestBeans.install("userService", users);
    }

    @After
    public void reset() {
        beans.close();
        // leave no context behind, as before: the one found may be a closed one, which tests run later trip on
        new SpringContext().setApplicationContext(null);
        Shark.configure(new Properties());
    }

    /**
     * A new principal and authenticator on each call, while the session is shared across one
     * test's calls, so a later attempt sees what an earlier one left.
     */
    private static boolean signIn(MockHttpSession session, String login, String password, AuthenticationInterceptor.LoginType type) {
        return new SharkAuthenticator(new WorkflowPrincipal(login, password), session, type).authenticate();
    }

    @Test
    public void rightPasswordSignsInAndFillsTheSession() {
        MockHttpSession session = new MockHttpSession();
        // A wrong password fails and must leave no username in the session.
        assertFalse(signIn(session, "jan", "wrong", AuthenticationInterceptor.LoginType.PLUSWORKFLOW));
        assertNull(session.getAttribute("username"));

        assertTrue(signIn(session, "jan", "secret", AuthenticationInterceptor.LoginType.PLUSWORKFLOW));
        assertEquals("jan", session.getAttribute("username"));
        assertEquals("plusworkflow", session.getAttribute("domain"));
    }

    @Test
    public void deactivatedOrUnknownUserIsRefused() {
        MockHttpSession session = new MockHttpSession();
        assertFalse(signIn(session, "ewa", "secret", AuthenticationInterceptor.LoginType.PLUSWORKFLOW));
        // With SSO the password is empty, yet an unknown login is still refused.
        assertFalse(signIn(session, "nobody", "", AuthenticationInterceptor.LoginType.SSO));
        assertNull(session.getAttribute("username"));
        // The same empty password succeeds for the known, active user, so SSO checks only that the
        // user exists.
        assertTrue(signIn(session, "jan", "", AuthenticationInterceptor.LoginType.SSO));
    }

    /** A domain user holds the empty password's digest (LDAPManager's import): signing in with it is refused. */
    @Test
    public void domainUserWithTheEmptyPasswordIsRefused() {
        MockHttpSession session = new MockHttpSession();
        assertFalse(signIn(session, "firma/ola", "", AuthenticationInterceptor.LoginType.PLUSWORKFLOW));
        assertNull(session.getAttribute("username"));
    }
}
