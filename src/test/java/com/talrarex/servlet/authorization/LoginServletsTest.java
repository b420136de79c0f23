/*
 * Each test starts a fresh Shark engine from empty properties, with one group holding an
 * administrator and an ordinary user, and installs a stub user service. Requests go through the
 * login servlet or the single sign-on servlet, and the assertions read the start of their text
 * answers and the session's username. Teardown closes the stub beans, clears the Spring
 * application context and configures the engine empty again, so no user or context carries into
 * the next test.
 */
package com.talrarex.servlet.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.servlet.extension.AutoLogin;
import com.talrarex.util.JobRunner;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.TestBeans;

import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Signing in from the login page (the user's own password) and by single sign-on, in a program without a licence:
 * only the administrator gets in, told of the licence.
 */
public class LoginServletsTest {

	private TestBeans beans;

	@Before
	public void engineWithUsers() throws Exception {
		Shark.configure(new Properties());
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		uga.createGroup("office", "");
		uga.createUser("office", "admin", "tajne", "Admin", "", null);
		uga.createUser("office", "jan", "secret", "Jan", "Nowak", null);
		// The stub gets the method name and its arguments. isActive always answers true, and every
		// other method returns an active User named by the first argument, so each call it serves
		// must pass a String first.
		beans = TestBeans.install("userService", JobRunner.proxy(UserService.class, (m, a) -> {
			if (m.equals("isActive")) {
				return true;
			}
			User u = new User((String) a[0], "x");
			u.setActive(true);
			return u;
		}));
	}

	@After
	public void reset() {
		beans.close();
		new SpringContext().setApplicationContext(null);
		Shark.configure(new Properties());
	}

	/**
	 * The request is taken from the caller, so one request and its session can be reused across
	 * sign-ins, as the admin sequence does.
	 */
	private static MockHttpServletResponse signIn(MockHttpServletRequest request, String login, String password) throws Exception {
		request.setParameter("username", login);
		request.setParameter("password", password);
		request.setParameter("domainId", "plusworkflow");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new UserAuthorizationServlet().doPost(request, response);
		return response;
	}

	@Test
	public void withoutALicenceOnlyTheAdministratorSignsInWithHisPassword() throws Exception {
		// Expected sequence: the ordinary user is refused with license:false. The admin with a
		// wrong password fails with license:true. The admin with the right password succeeds with
		// license:false, and the session then holds his name.
		String refused = signIn(new MockHttpServletRequest(), "jan", "secret").getContentAsString();
		assertTrue(refused, refused.startsWith("{success:false, license:false, msg: "));
		MockHttpServletRequest request = new MockHttpServletRequest();
		String wrong = signIn(request, "admin", "zle").getContentAsString();
		assertTrue(wrong, wrong.startsWith("{success:false, license:true, msg: "));
		String admin = signIn(request, "admin", "tajne").getContentAsString();
		assertTrue(admin, admin.startsWith("{success:true, license:false, msg: "));
		assertEquals("admin", request.getSession().getAttribute("username"));
		// The content type is compared up to the first ";", so a charset suffix does not matter.
		assertEquals("application/json", signIn(new MockHttpServletRequest(), "admin", "tajne").getContentType().split(";")[0]);
	}

	@Test
	public void withoutALicenceSingleSignOnTurnsAUserAway() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The remote user is set the way a container does after single sign-on. AutoLogin must
		// refuse and leave no username in the session.
		request.setRemoteUser("jan");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new AutoLogin().doGet(request, response);
		assertTrue(response.getContentAsString(), response.getContentAsString().startsWith("{success:false, license:false, msg: "));
		assertEquals(null, request.getSession().getAttribute("username"));
	}
}
