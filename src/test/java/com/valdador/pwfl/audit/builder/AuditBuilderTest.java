package com.valdador.pwfl.audit.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class AuditBuilderTest {

	@After
	public void clearUser() {
		UserContext.deactivate();
	}

	/** A failed request audit lands in the request with the user, outcome and params as the audit details read them. */
	@Test
	public void failureIsStoredInRequestWithSerializedParams() {
		UserContext.activate(new UserInfo(new User("jan")));
		MockHttpServletRequest request = new MockHttpServletRequest();

		Audit audit = AuditBuilder.getInstance()
				.type(AuditTypes.AUDIT_OPEN_ACTIVITY)
				.params(new AuditParamsBuilder().param("id", 7L).param("name", null).build())
				.buildFailure(request);

		assertSame(audit, request.getAttribute("audit"));
		assertEquals(Boolean.FALSE, request.getAttribute("auditSuccess"));
		assertEquals("jan", audit.getUserId());
		assertEquals("AUDIT_OPEN_ACTIVITY", audit.getAuditType());
		assertEquals("id=7@AUDIT_PARAM@name=", audit.getAuditParams());
	}

	/** A manual audit takes its times from the caller; the duration is their difference. */
	@Test
	public void manualAuditTimesComeFromCaller() {
		Audit audit = ManualAuditBuilder.getInstance()
				.type(AuditTypes.AUDIT_LOG_IN).username("ewa")
				.started(new Date(1000)).stopped(new Date(3500)).success(true)
				.build();

		assertEquals(2500, audit.getAuditDuration());
		assertEquals("ewa", audit.getUserId());
		assertEquals(true, audit.isAuditSuccess());
	}
}
