/*
 * Covers two jobs that need no database. The first sends /AddUser.do through AddUserAction with
 * UserService and LicenseService proxies that answer null to every call, and expects the action to
 * throw from the user-limit check before any UserService method is reached. The second calls
 * GetEmploymentData.execute with a String value and then with a Long value, and checks that
 * neither parameter's value changes.
 */
package com.talrarex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrarex.ldap.TestLdap;
import com.talrarex.struts.action.AddUserAction;
import com.talrarex.struts.form.UserDataForm;
import com.talrarex.util.extension.GetEmploymentData;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.license.LicenseService;
import com.valdador.pwfl.util.TestBeans;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * /AddUser.do of an unlicensed program (it stops inside the licence's user-limit check) and the automatic task
 * GetEmploymentData (it reads its parameter and changes nothing).
 */
public class UserLimitAndEmploymentTest {

	@Test
	public void addUserStopsAtTheLicencesUserLimitAndCreatesNoUser() throws Exception {
		List<String> calls = new ArrayList<>();
		// The beans are installed only for this block and closed at its end. Every UserService
		// method name that gets called is recorded in calls.
		try (TestBeans beans = TestBeans.install("userService", JobRunner.proxy(UserService.class, (m, a) -> {
			calls.add(m);
			return null;
		}), "licenseService", JobRunner.proxy(LicenseService.class, (m, a) -> null))) {
			MockHttpServletRequest request = new MockHttpServletRequest("POST", "/AddUser.do");
			// The session is signed in as an administrator, so the action gets as far as the
			// licence check.
			request.getSession().setAttribute("username", "admin");
			UserDataForm form = new UserDataForm();
			form.setUserName("JNowak");
			form.setUserPassword("secret");
			form.setUserConfPassword("secret");
			form.setUserEmail("");
			form.setUserGroupName("Biuro");
			// fail throws an AssertionError, which is not an Exception, so the catch below cannot
			// swallow it.
			try {
				new AddUserAction().execute(new ActionMapping(), form, request, new MockHttpServletResponse());
				fail("no licence is stored: the user-limit check cannot pass");
			} catch (Exception e) {
				assertTrue(String.valueOf(e), TestLdap.thrownByUserLimitCheck(e));
			}
			// The empty list shows that the action never reached the user service.
			assertEquals(new ArrayList<String>(), calls);
			assertEquals(null, request.getAttribute("successfullyAdded"));
		}
	}

	@Test
	public void getEmploymentDataCompletesAndChangesNoVariable() {
		AppParameter company = JobRunner.in("company", "K-17");
		GetEmploymentData.execute(company);
		assertEquals("K-17", company.the_value);
		// A non-text value must pass through the task unchanged as well.
		AppParameter notText = JobRunner.in("company", 17L);
		GetEmploymentData.execute(notText);
		assertEquals(17L, notText.the_value);
	}
}
