/*
 * Checks the second-factor filter against three users served by a real UserInfoCache, whose
 * userService is a proxy reading from a map. A password-policy bean decides, per user, whether the
 * second factor is required. The filter helper builds a request for one user, optionally marks the
 * session as verified, and binds the request to the thread. It runs the filter and returns the
 * redirect target, or null when the request went on down the chain.
 */
package com.valdador.pwfl.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.authorization.mfa.MFAMethod;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyResolverService;
import com.valdador.pwfl.util.TestBeans;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The second login factor (MfaFilter): a user whose password policy requires it is sent to set it up, a
 * user who has set it up is let through only once he has passed it in this session, a user without a
 * password of the program's own is let through.
 */
public class MfaFilterTest {

	/**
	 * A null password stands for a user without a password of the program's own, as sso shows
	 * below.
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
		// The session's username attribute is how the filter learns whose request this is.
		request.getSession().setAttribute("username", username);
		if (verified) {
			// MFA_VERIFIED is the session flag that marks the second factor as passed.
			request.getSession().setAttribute("MFA_VERIFIED", Boolean.TRUE);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Binding the request lets code that asks RequestContextHolder for the current request
		// find this one. Resetting in finally keeps the binding from leaking into later tests on
		// the same thread.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		try {
			MockFilterChain chain = new MockFilterChain();
			new MfaFilter().doFilter(request, response, chain);
			// Redirecting and passing on are exclusive: a request with no redirect must reach the
			// chain, and one that is redirected must not.
			assertEquals(response.getRedirectedUrl() == null, chain.getRequest() != null);
			return response.getRedirectedUrl();
		} finally {
			RequestContextHolder.resetRequestAttributes();
		}
	}

	@Test
	public void theSecondFactorIsRequiredByThePolicyOrOnceSetUp() throws Exception {
		Map<String, User> users = new HashMap<String, User>();
		users.put("jan", user("jan", "secret", null));
		users.put("ola", user("ola", "secret", MFAMethod.TOTP));
		users.put("sso", user("sso", null, null));
		UserInfoCache cache = new UserInfoCache();
		// Only getUser answers from the map; every other UserService method returns null through
		// the proxy.
		ReflectionTestUtils.setField(cache, "userService", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { UserService.class }, (p, m, a) -> m.getName().equals("getUser") ? users.get(a[0]) : null));
		UserPasswordPolicyProfile requiring = new UserPasswordPolicyProfile();
		requiring.setRequireMFA(true);
		PasswordPolicyResolverService policies = new PasswordPolicyResolverService() {
			@Override
			public Optional<PasswordPolicyProfile> getForUser(User user) {
				// ola gets no policy at all, while jan and sso get one that requires the second
				// factor.
				return user.getUserName().equals("ola") ? Optional.empty() : Optional.of(PasswordPolicyProfile.create(requiring));
			}
		};
		try (TestBeans beans = TestBeans.install("userInfoCache", cache, "passwordPolicyResolverService", policies)) {
			// jan has no method yet and his policy requires one, so he is sent to set it up.
			assertEquals("/MFALogin.do", filter("jan", false));
			// ola's policy requires nothing, but he has set up TOTP and has not passed it yet, so
			// he is also sent on.
			assertEquals("/MFALogin.do", filter("ola", false));
			// Once the session carries MFA_VERIFIED, ola passes.
			assertNull(filter("ola", true));
			// sso passes even though his policy requires the factor, because he has no password of
			// the program's own.
			assertNull(filter("sso", false));
		}
	}
}
