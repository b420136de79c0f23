/*
 * Starts a database holding two login domains and runs LoginAction twice. A bare GET request must
 * get the login forward, the domains and autoLogin false. A request from ProgramDb.request for
 * anna must instead get a redirect and a successful audit flag.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.DomainTable;
import com.talrarex.util.ProgramDb;

import java.util.List;

import org.apache.struts.action.ActionForward;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The login page (Login.do): the login domains to choose from, or straight on for a user who is logged in already. */
public class LoginActionDBTest {

	private static ProgramDb db;

	@BeforeClass
	public static void start() throws Exception {
		// Only DomainTable is mapped; no hbm resources or SQL scripts are loaded.
		db = ProgramDb.start("login_action_test", new Class<?>[] { DomainTable.class }, new String[0], new String[0]);
		db.save(new DomainTable("CORP"));
		db.save(new DomainTable("BRANCH"));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aVisitorGetsTheLoginFormWithTheDomainsByNameAndNoAutomaticLogin() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/Login.do");
		ActionForward forward = new LoginAction().execute(ProgramDb.mapping("login"), null, request, new MockHttpServletResponse());
		assertEquals("login", forward.getName());
		assertEquals("TRUE", request.getAttribute("setDomain"));
		List<DomainTable> domains = (List<DomainTable>) request.getAttribute("alDomains");
		assertEquals(2, domains.size());
		// BRANCH comes first although CORP was saved first, so the domains are listed by name, not
		// by insertion order.
		assertEquals("BRANCH", domains.get(0).getDomainName());
		assertEquals(false, request.getAttribute("autoLogin"));
	}

	@Test
	public void aLoggedInUserIsSentOnInsteadOfSeeingTheForm() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("anna");
		ActionForward forward = new LoginAction().execute(ProgramDb.mapping("login"), null, request, new MockHttpServletResponse());
		// Only the redirect flag and the audit attribute are checked, not where the redirect
		// leads.
		assertTrue(forward.getRedirect());
		assertEquals(Boolean.TRUE, request.getAttribute("auditSuccess"));
	}
}
