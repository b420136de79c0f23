/*
 * Drives SessionManager through the container's session create and destroy events on mock
 * sessions, and checks the per-user registry those events build. One test runs the whole lifecycle
 * in order: register, query, invalidate by user, then destroy.
 */
package com.talrarex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.servlet.http.HttpSessionEvent;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * The session count that the licence's active-session limit reads: each logged-in user once,
 * anonymous sessions not at all, ended sessions gone.
 */
public class SessionManagerTest {

    @Test
    public void countsEachLoggedInUserOnceAndForgetsEndedSessions() {
        MockHttpSession jan1 = session("jan");
        MockHttpSession jan2 = session("jan");
        MockHttpSession ola = session("ola");
        // Without a username attribute this session is left out of the user count.
        MockHttpSession anonymous = session(null);

        assertEquals(2, SessionManager.getLoggedUsers().size());
        assertTrue(SessionManager.hasActiveSessionWithId("jan", jan2.getId()));
        assertFalse(SessionManager.hasActiveSessionWithId("ola", jan2.getId()));

        // Ends every session registered under the user; the next assertion checks both of them.
        SessionManager.invalidateSession("jan", true);
        assertTrue(jan1.isInvalid() && jan2.isInvalid());
        assertFalse(SessionManager.isLoggedIn("jan"));

        SessionManager.onDestroy(new HttpSessionEvent(ola));
        assertEquals(0, SessionManager.getLoggedUsers().size());
        // A session that was never counted must be destroyable without throwing, or the test
        // fails.
        SessionManager.onDestroy(new HttpSessionEvent(anonymous));
    }

    private static MockHttpSession session(String user) {
        MockHttpSession s = new MockHttpSession();
        if (user != null) {
            // The attribute is set before onCreate because the count checked right after creation
            // already has to see the user.
            s.setAttribute("username", user);
        }
        SessionManager.onCreate(new HttpSessionEvent(s));
        return s;
    }
}
