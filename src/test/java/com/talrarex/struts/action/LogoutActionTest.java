/*
 * Runs LogoutAction on a request that WebFixtures builds for user jan. It checks the redirect to
 * the welcome path with autoLogin=false, that the session was invalidated, and that the audit flag
 * is set.
 */
package com.talrarex.struts.action;

import static com.talrarex.struts.action.WebFixtures.mapping;
import static com.talrarex.struts.action.WebFixtures.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.struts.action.ActionForward;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/** Logging out (Logout.do) without single sign-on: the session ends and the login page opens without automatic login. */
public class LogoutActionTest {

	@Test
	public void logoutEndsTheSessionAndSendsTheUserToTheLoginPageWithoutAutoLogin() throws Exception {
		MockHttpServletRequest request = request("jan");
		// The session is fetched before execute because the action invalidates it; false returns
		// the existing session without creating one, and the cast needs WebFixtures to have
		// attached a MockHttpSession.
		MockHttpSession session = (MockHttpSession) request.getSession(false);
		ActionForward forward = new LogoutAction().execute(mapping("welcome"), null, request,
				new org.springframework.mock.web.MockHttpServletResponse());
		assertEquals("/welcome?autoLogin=false", forward.getPath());
		assertTrue(forward.getRedirect());
		assertTrue(session.isInvalid());
		assertEquals(Boolean.TRUE, request.getAttribute("auditSuccess"));
	}
}
