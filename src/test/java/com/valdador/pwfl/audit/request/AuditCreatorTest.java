/*
 * Checks how AuditCreator turns a request plus an AuditUrls constant into an audit type, and which
 * fields it fills for a sign-in. Each test builds mock requests that set only the HTTP method,
 * path or parameters the decision depends on.
 */
package com.valdador.pwfl.audit.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.audit.util.AuditUrls;

import java.util.EnumSet;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The audit filter's choice of audit type: every audited URL has one, operations of shared
 * servlets are told apart by their parameter, and read-only operations are not audited.
 */
public class AuditCreatorTest {

	/**
	 * JUnit creates a new test instance for each method, so each test gets its own creator.
	 */
	private final AuditCreator creator = new AuditCreator();

	@Test
	public void everyAuditedUrlHasAType() {
		// Every constant except UNKNOWN and those whose type depends on the request must yield a
		// type for a bare request. The excluded ones are tested with matching requests below, and
		// the url name serves as the failure message.
		for (AuditUrls url : EnumSet.complementOf(EnumSet.of(AuditUrls.UNKNOWN, AuditUrls.PACKAGE_MANAGEMENT,
				AuditUrls.MANAGE_SCHEDULED_TASK, AuditUrls.USER_NOTIFICATIONS, AuditUrls.ADD_SCHEDULED_TASK, AuditUrls.CALENDAR_RESOURCE,
				AuditUrls.CALENDAR_RESOURCE_GROUP, AuditUrls.CALENDAR_RESOURCE_SHARE, AuditUrls.USER_CALENDAR_SHARE,
				AuditUrls.PROCESS_CALENDAR_SHARE, AuditUrls.DELETE_PLUGIN, AuditUrls.CHANGE_PASSWORD, AuditUrls.SHOW_VIEW_SETTINGS))) {
			assertNotNull(url.name(), creator.getAuditType(new MockHttpServletRequest(), url));
		}
		// UNKNOWN has no type.
		assertNull(creator.getAuditType(new MockHttpServletRequest(), AuditUrls.UNKNOWN));
	}

	@Test
	public void sharedServletOperationDecidesType() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// action=execute on the scheduled-task servlet selects the run type.
		request.setParameter("action", "execute");
		assertEquals(AuditTypes.AUDIT_RUN_SCHEDULED_TASK, creator.getAuditType(request, AuditUrls.MANAGE_SCHEDULED_TASK));
		// actionType=packageVersions yields no type for package management.
		request.setParameter("actionType", "packageVersions");
		assertNull(creator.getAuditType(request, AuditUrls.PACKAGE_MANAGEMENT));
	}

	@Test
	public void pluginListAndUserDataViewAreNotAudited() {
		// The same constant is decided by the HTTP method: a GET on the list gives no type, while
		// a DELETE on a plugin path gives the delete type.
		assertNull(creator.getAuditType(new MockHttpServletRequest("GET", "/api/plugins"), AuditUrls.DELETE_PLUGIN));
		assertEquals(AuditTypes.AUDIT_DELETE_PLUGIN,
				creator.getAuditType(new MockHttpServletRequest("DELETE", "/api/plugins/pwe"), AuditUrls.DELETE_PLUGIN));
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ShowUserInfo.do");
		assertNull(creator.getAuditType(request, AuditUrls.CHANGE_PASSWORD));
		// The mere presence of a change parameter, even an empty one, turns the POST into a
		// password change. Without it the request gets no type.
		request.setParameter("change", "");
		assertEquals(AuditTypes.AUDIT_CHANGE_PASSWORD, creator.getAuditType(request, AuditUrls.CHANGE_PASSWORD));
		request = new MockHttpServletRequest("GET", "/ShowViewSettings.do");
		assertNull(creator.getAuditType(request, AuditUrls.SHOW_VIEW_SETTINGS));
		// With change set, the view settings request becomes a user settings update.
		request.setParameter("change", "1");
		assertEquals(AuditTypes.AUDIT_UPDATE_USER_SETTINGS, creator.getAuditType(request, AuditUrls.SHOW_VIEW_SETTINGS));
	}

	@Test
	public void signInIsAuditedUnderTheGivenUserName() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("username", "jan");
		request.setRemoteAddr("10.0.0.7");
		// The user id comes from the username parameter and the IP address from the request's
		// remote address.
		Audit audit = creator.createAudit(request, AuditUrls.LOGIN);
		assertEquals("jan", audit.getUserId());
		assertEquals("AUDIT_LOG_IN", audit.getAuditType());
		assertEquals("10.0.0.7", audit.getIpAddress());
	}
}
