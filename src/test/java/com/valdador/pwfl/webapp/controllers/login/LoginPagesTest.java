/*
 * Tests three login page controllers by calling execute directly. A logged-in user on Login.do is
 * redirected only to a local path, and otherwise to the start page. The second-factor page picks
 * the configure or use view by whether the user has a method. CustomPage.do copies the session's
 * HTML fragment to the request.
 */
package com.valdador.pwfl.webapp.controllers.login;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.authorization.mfa.MFAMethod;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** 001's login pages: Login.do for a user already logged in, the second-factor page MFALogin.do and CustomPage.do. */
public class LoginPagesTest {

    /**
     * One test binds a request to the thread; this unbinds it after each test.
     */
    @After
    public void unbind() {
        RequestContextHolder.resetRequestAttributes();
    }

    /**
     * The controllers find the logged-in user through the session attribute "username".
     */
    private static MockHttpServletRequest loggedIn(String user) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("username", user);
        request.setSession(session);
        return request;
    }

    @Test
    public void aLoggedInUserIsSentOnToALocalAddressOnlyElseToTheStartPage() throws Exception {
        LoginController controller = new LoginController(null, null);
        // A local path in the second argument is kept. A protocol-relative "//host" address and a
        // javascript: address fall back to the start page, and the /Logout.do first argument is
        // not used then either. With no second argument the first, /Calendar.do, is used.
        assertEquals("redirect:/ShowWorkListAction.do", controller.execute(null, "/ShowWorkListAction.do", loggedIn("jan")));
        assertEquals("redirect:/ShowUserDefaultView.do", controller.execute(null, "//evil.example/x", loggedIn("jan")));
        assertEquals("redirect:/ShowUserDefaultView.do", controller.execute("/Logout.do", "javascript:alert(1)", loggedIn("jan")));
        assertEquals("redirect:/Calendar.do", controller.execute("/Calendar.do", null, loggedIn("jan")));
    }

    @Test
    public void theSecondFactorPageAsksToConfigureItUntilTheUserHasAMethod() throws Exception {
        User user = new User();
        UserFinder users = (UserFinder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { UserFinder.class },
                (p, m, a) -> m.getName().equals("findByUserName") && "jan".equals(a[0]) ? user : null);
        // MFAController reads the user from the request bound to the thread, so the session must
        // be bound before execute.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(loggedIn("jan")));
        MFAController controller = new MFAController(null, users, null, null);
        // With no MFA method the configure page is shown.
        assertEquals("/users/mfa/configure2faLogin.jsp", controller.execute(new ExtendedModelMap()));
        // The proxy returns this same User object, so setting TOTP here changes what the next
        // execute sees. The model then receives the method's name, "TOTP".
        user.setMfaMethod(MFAMethod.TOTP);
        ExtendedModelMap model = new ExtendedModelMap();
        assertEquals("/users/mfa/use2faLogin.jsp", controller.execute(model));
        assertEquals("TOTP", model.get("mfaMethod"));
    }

    @Test
    public void theCustomPageShowsTheHtmlFragmentOfTheSession() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("htmlFragment", "<p>Bye</p>");
        assertEquals("/customPage/customPage.jsp", new CustomPageController().execute(session, request));
        assertEquals("<p>Bye</p>", request.getAttribute("htmlFragment"));
        // The same request is reused. A session without a fragment sets the attribute to an empty
        // string, not null, replacing the earlier value.
        new CustomPageController().execute(new MockHttpSession(), request);
        assertEquals("", request.getAttribute("htmlFragment"));
    }
}
