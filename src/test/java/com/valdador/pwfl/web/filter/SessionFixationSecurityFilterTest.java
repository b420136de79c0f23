package com.valdador.pwfl.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.web.controller.api.security.AuthenticationController;
import com.valdador.pwfl.web.security.UserAuthorization;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.Cookie;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.enhydra.shark.Shark;
import org.hibernate.dialect.PostgreSQLDialect;
import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 001's session fixation filter: with CheckSessionCreatorIP on, a session used from another address than its creator's
 * ends.
 */
public class SessionFixationSecurityFilterTest {

	/**
	 * Clears the program configuration after each test, so the switch turned on here does not leak
	 * into other tests.
	 */
	@After
	public void reset() {
		Shark.configure(new Properties());
	}

	/**
	 * Gives every request two cookies. The single expiring cookie expected in the response then
	 * shows that only the session cookie is cleared.
	 */
	private static MockHttpServletRequest request(MockHttpSession session, String ip) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ShowWorkListAction.do");
		request.setSession(session);
		request.setRemoteAddr(ip);
		request.setCookies(new Cookie("lang", "pl"), new Cookie("JSESSIONID", "abc123"));
		return request;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aSessionUsedFromAnotherAddressIsEndedAuditedAndSentToTheLogin() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// the sign-in records the address it came from
		AuthenticationController authentication = new AuthenticationController();
		// The proxy returns "jan" for every call, so the login succeeds whatever the password.
		ReflectionTestUtils.setField(authentication, "userAuthorization", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { UserAuthorization.class }, (p, m, a) -> "jan"));
		authentication.login("jan", "secret", null, session, request(session, "10.0.0.1"));
		session.setAttribute("username", "jan");
		SessionFixationSecurityFilter filter = new SessionFixationSecurityFilter();
		// off by default: any address passes
		MockFilterChain chain = new MockFilterChain();
		// The configuration is still empty here, so a foreign address passes.
		filter.doFilter(request(session, "10.0.0.9"), new MockHttpServletResponse(), chain);
		assertNotNull(chain.getRequest());

		Properties conf = new Properties();
		conf.setProperty("CheckSessionCreatorIP", "true");
		Shark.configure(conf);
		chain = new MockFilterChain();
		filter.doFilter(request(session, "10.0.0.1"), new MockHttpServletResponse(), chain);
		assertNotNull("the creator's address passes", chain.getRequest());

		List<String> audits = new ArrayList<>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				// Records each audit message together with the ipAddress MDC value, so the
				// assertion can check which address was logged.
				audits.add(event.getRenderedMessage() + " ip=" + event.getMDC("ipAddress"));
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		// the audit entry is caught where the program's database appender would store it
		Logger auditLog = Logger.getLogger("AUDIT.AUDIT_ALL");
		// Keeps the logger's own appenders and puts them back in finally, so only this test's
		// entry is captured and later logging is unchanged.
		List<Appender> stored = Collections.list((Enumeration<Appender>) auditLog.getAllAppenders());
		auditLog.removeAllAppenders();
		auditLog.addAppender(appender);
		// The sequence proxy reports that every sequence exists and answers 1L to every other
		// call.
		SequenceService sequences = (SequenceService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SequenceService.class }, (p, m, a) -> m.getName().equals("sequenceExist") ? true : 1L);
		MockHttpServletResponse response = new MockHttpServletResponse();
		chain = new MockFilterChain();
		MockHttpServletRequest foreign = request(session, "10.0.0.9");
		// the program's RequestContextListener binds each request to its thread; its start sets the SQL dialect
		NativeSqlUtils.setDialect(new PostgreSQLDialect());
		// Binds the foreign request to the thread for the filter's call. The finally block unbinds
		// it.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(foreign));
		try (TestBeans beans = TestBeans.install("sequenceService", sequences)) {
			filter.doFilter(foreign, response, chain);
		} finally {
			RequestContextHolder.resetRequestAttributes();
			auditLog.removeAppender(appender);
			stored.forEach(auditLog::addAppender);
		}
		// The filter must stop the chain, invalidate the session and forward to the login page.
		assertNull("stopped", chain.getRequest());
		assertTrue(session.isInvalid());
		assertEquals("/Login.do", response.getForwardedUrl());
		// The only cookie sent is JSESSIONID with an empty value and max age 0, which tells the
		// browser to delete it; the lang cookie is left alone.
		assertEquals(1, response.getCookies().length);
		assertEquals("JSESSIONID", response.getCookies()[0].getName());
		assertEquals("", response.getCookies()[0].getValue());
		assertEquals(0, response.getCookies()[0].getMaxAge());
		assertEquals(1, audits.size());
		// Exactly one entry is written. It starts with AUDIT_SECURITY and ends with the logged
		// text followed by the foreign address from the MDC.
		assertTrue(audits.get(0), audits.get(0).startsWith("AUDIT_SECURITY") && audits.get(0).endsWith("Sukces: false ip=10.0.0.9"));
	}
}
