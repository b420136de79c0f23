/*
 * Tests the second login factor through MfaFilter and MFAController. A real UserInfoCache is fed
 * by a UserService proxy over a map of users, and a policy resolver requires the factor of
 * everyone but "ola"; both are installed as beans. The filter helper runs the filter once on a
 * session and reports where it redirects. The mail test runs the controller and the filter
 * together in standalone MockMvc, reads the mailed code from a local SMTP catcher, and keeps one
 * session across every request. The last test exercises the method choice alone.
 */
package com.valdador.pwfl.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserServiceImpl;
import com.valdador.pwfl.administration.user.authorization.mfa.MFAMethod;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.mfa.email.MFAEmailCodeCache;
import com.valdador.pwfl.administration.user.security.mfa.email.MFAEmailService;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyResolverService;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.util.TestSmtp;
import com.valdador.pwfl.webapp.controllers.login.MFAController;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.enhydra.shark.Shark;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The second login factor (MfaFilter): a user whose password policy requires it is sent to set it up, a
 * user who has set it up is let through only once he has passed it in this session, a user without a
 * password of the program's own is let through; the e-mail code of MFAController's forms verifies the session
 * (beyond the filter's timeout), and the e-mail method needs an address.
 */
public class MfaFilterTest {

	/**
	 * The MFA method may be null, meaning the user has not set one up yet.
	 */
	private static User user(String name, String password, MFAMethod method) {
		User user = new User();
		user.setUserName(name);
		user.setPassword(password);
		user.setMfaMethod(method);
		return user;
	}

	/** Where the filter sends the user, or null when it lets the request through. */
	private static String filter(String username, boolean verified) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ShowWorkList.do");
		request.setServletPath("/ShowWorkList.do");
		request.getSession().setAttribute("username", username);
		if (verified) {
			request.getSession().setAttribute("MFA_VERIFIED", Boolean.TRUE);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Binds the request to the thread for the filter's call. The finally block unbinds it, so
		// later tests do not see a stale request.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		try {
			MockFilterChain chain = new MockFilterChain();
			new MfaFilter().doFilter(request, response, chain);
			// Checks that the filter either redirects or passes the request on, never both and
			// never neither.
			assertEquals(response.getRedirectedUrl() == null, chain.getRequest() != null);
			return response.getRedirectedUrl();
		} finally {
			RequestContextHolder.resetRequestAttributes();
		}
	}

	/** The users' info as the program reads it, and a password policy that requires the second factor of all but "ola". */
	private static TestBeans install(Map<String, User> users) {
		UserInfoCache cache = new UserInfoCache();
		// The cache's userService field is set by reflection, so the cache reads users from the
		// map.
		ReflectionTestUtils.setField(cache, "userService", userService(users));
		UserPasswordPolicyProfile requiring = new UserPasswordPolicyProfile();
		requiring.setRequireMFA(true);
		PasswordPolicyResolverService policies = new PasswordPolicyResolverService() {
			@Override
			public Optional<PasswordPolicyProfile> getForUser(User user) {
				// "ola" gets no policy at all; every other user gets a profile whose requireMFA is
				// true.
				return user.getUserName().equals("ola") ? Optional.empty() : Optional.of(PasswordPolicyProfile.create(requiring));
			}
		};
		return TestBeans.install("userInfoCache", cache, "passwordPolicyResolverService", policies);
	}

	private static UserService userService(Map<String, User> users) {
		// The proxy answers getUser from the map and returns null for every other method.
		return (UserService) Proxy.newProxyInstance(MfaFilterTest.class.getClassLoader(), new Class<?>[] { UserService.class },
				(p, m, a) -> m.getName().equals("getUser") ? users.get(a[0]) : null);
	}

	@Test
	public void theSecondFactorIsRequiredByThePolicyOrOnceSetUp() throws Exception {
		Map<String, User> users = new HashMap<String, User>();
		// "jan" has a password but no method, and the policy requires one, so he is sent to set it
		// up. "ola" has no policy but has TOTP set up, so he passes only with MFA_VERIFIED in the
		// session. "sso" has no password of the program's own and passes even though the policy
		// covers him.
		users.put("jan", user("jan", "secret", null));
		users.put("ola", user("ola", "secret", MFAMethod.TOTP));
		users.put("sso", user("sso", null, null));
		try (TestBeans beans = install(users)) {
			assertEquals("/MFALogin.do", filter("jan", false));
			assertEquals("/MFALogin.do", filter("ola", false));
			assertNull(filter("ola", true));
			assertNull(filter("sso", false));
		}
	}

	/** Through the filter and MFAController's forms under /api/mfa: the e-mail method chosen, a code mailed and checked. */
	@Test
	public void aCodeMailedToTheUserLetsHimThroughAndAWrongOneDoesNot() throws Exception {
		User jan = user("jan", "secret", null);
		// The e-mail method needs an address on the user, and the mailed code must reach it.
		jan.setEmail("jan@firma.pl");
		Map<String, User> users = new HashMap<String, User>();
		users.put("jan", jan);
		// The UserFinder proxy answers findByUserName from the same map, so the controller and the
		// cache see the same User object.
		UserFinder finder = (UserFinder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { UserFinder.class },
				(p, m, a) -> m.getName().equals("findByUserName") ? users.get(a[0]) : null);
		// The controller and the e-mail service share one code cache, so the code the service
		// mails is the code the verify form checks.
		MFAEmailCodeCache codes = new MFAEmailCodeCache();
		// With the filter added, each perform passes through MfaFilter before reaching the
		// controller.
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new MFAController(codes, finder, new MFAEmailService(codes), userService(users)))
				.addFilters(new MfaFilter()).build();
		// One session carries "username" and, once verified, MFA_VERIFIED across every request
		// below.
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("username", "jan");
		Properties mail = new Properties();
		try (TestBeans beans = install(users); TestSmtp smtp = new TestSmtp()) {
			// Points the program's mail sending at the local SMTP catcher's port. The finally
			// block clears this configuration again.
			mail.setProperty("DefaultMailMessageHandler.SMTPPortNo", String.valueOf(smtp.getPort()));
			Shark.configure(mail);
			assertEquals("/MFALogin.do", mvc.perform(get("/ShowUserDefaultView.do").session(session)).andReturn().getResponse().getRedirectedUrl());
			// Choosing EMAIL sets the method on the shared User object and sends the browser back
			// to the second-factor page.
			assertEquals("/MFALogin.do", mvc.perform(post("/api/mfa/method").servletPath("/api").session(session).param("method", "EMAIL"))
					.andReturn().getResponse().getRedirectedUrl());
			assertEquals(MFAMethod.EMAIL, jan.getMfaMethod());

			mvc.perform(post("/api/mfa/email/send").servletPath("/api").session(session));
			// The catcher holds the raw SMTP exchange. The regex takes the six digits after the
			// prompt, and the RCPT TO line confirms the recipient.
			Matcher mailed = Pattern.compile("Your login code: (\\d{6})").matcher(smtp.getMails().get(0));
			assertTrue(smtp.getMails().get(0), mailed.find() && smtp.getMails().get(0).contains("RCPT TO:<jan@firma.pl>"));
			String code = mailed.group(1);
			// Swaps the first digit for a different one, so the code is surely wrong: 123456
			// becomes 223456 and 904512 becomes 104512.
			String wrong = (code.charAt(0) == '1' ? "2" : "1") + code.substring(1);
			assertEquals("/MFALogin.do", mvc.perform(post("/api/mfa/email/verify").servletPath("/api").session(session).param("code", wrong))
					.andReturn().getResponse().getRedirectedUrl());
			// After the wrong code the session is still unverified, so an ordinary page is
			// redirected again.
			assertEquals("/MFALogin.do", mvc.perform(get("/ShowUserDefaultView.do").session(session)).andReturn().getResponse().getRedirectedUrl());
			// The right code sends the user on to the start page and marks the session verified.
			assertEquals("/ShowUserDefaultView.do", mvc.perform(post("/api/mfa/email/verify").servletPath("/api").session(session)
					.param("code", code)).andReturn().getResponse().getRedirectedUrl());
			assertEquals(Boolean.TRUE, session.getAttribute("MFA_VERIFIED"));
			assertNull(mvc.perform(get("/ShowUserDefaultView.do").session(session)).andReturn().getResponse().getRedirectedUrl());

			// verified more than the filter's timeout ago: the session still reads an excluded path and the start page
			for (String name : Collections.list(session.getAttributeNames())) {
				if (session.getAttribute(name) instanceof Long) {
					session.setAttribute(name, (Long) session.getAttribute(name) - 6 * 60 * 1000);
				}
			}
			// Both an excluded API path and the start page still pass after the shift, and the
			// username stays in place, so the old verification neither logs the user out nor sends
			// him back.
			assertNull(mvc.perform(get("/api/translation").servletPath("/api").session(session)).andReturn().getResponse().getRedirectedUrl());
			assertNull(mvc.perform(get("/ShowUserDefaultView.do").session(session)).andReturn().getResponse().getRedirectedUrl());
			assertEquals("jan", session.getAttribute("username"));
		} finally {
			Shark.configure(new Properties());
		}
	}

	/** The e-mail method is refused, with a message, to a user without an address or whose address the user check refuses. */
	@Test
	public void theEmailMethodNeedsAnAddressThatTheUserCheckAccepts() throws Exception {
		User ewa = user("ewa", "secret", null);
		ewa.setEmail("ewa@firma.online");
		Map<String, User> users = new HashMap<String, User>();
		users.put("ewa", ewa);
		users.put("adam", user("adam", "secret", null));
		UserFinder finder = (UserFinder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { UserFinder.class },
				(p, m, a) -> m.getName().equals("findByUserName") ? users.get(a[0]) : null);
		// Only the method choice is used here, so the code cache and the mail service are passed
		// as null, and no filter is added.
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new MFAController(null, finder, null, new UserServiceImpl())).build();
		for (String name : users.keySet()) {
			MvcResult chosen = mvc.perform(post("/api/mfa/method").servletPath("/api").sessionAttr("username", name).param("method", "EMAIL"))
					.andReturn();
			assertEquals("/MFALogin.do", chosen.getResponse().getRedirectedUrl());
			// The flash message names ewa's address, which the check refuses, and tells adam that
			// an e-mail address is missing.
			assertTrue(String.valueOf(chosen.getFlashMap().get("message")).contains(name.equals("ewa") ? "ewa@firma.online" : "e-mail address"));
		}
		// The refused choice leaves adam without a method.
		assertNull(users.get("adam").getMfaMethod());
	}
}
