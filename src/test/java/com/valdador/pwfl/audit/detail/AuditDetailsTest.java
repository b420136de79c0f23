/*
 * Runs one scheduled-task entry through AuditDetails. It checks where named rows land in the
 * result, that a value passes through unchanged, and that a parameter the accepted-params filter
 * drops gives no row.
 */
package com.valdador.pwfl.audit.detail;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.audit.AuditParam;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.util.TestBeans;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class AuditDetailsTest {

	/** A stored scheduled-task audit is split, filtered by accepted-params.xml and shown through its formatter. */
	@Test
	public void scheduledTaskAuditIsDecomposedThroughItsFormatter() {
		// Installs no beans; try-with-resources closes the handle after the asserts.
		try (TestBeans beans = TestBeans.install()) {
			List<AuditParam> params = new AuditDetails(AuditTypes.AUDIT_ADD_SCHEDULED_TASK).decompose(
					"name=Nightly@AUDIT_PARAM@planMode=RUN_ONCE@AUDIT_PARAM@firstRun=2026-01-01 10:00"
					+ "@AUDIT_PARAM@active=true@AUDIT_PARAM@password=secret");

			List<String> names = params.stream().map(AuditParam::getParamName).collect(Collectors.toList());
			// Rows follow the formatter's order, not the stored order: the name is stored first
			// but lands third.
			assertEquals("AUDIT_PARAM_SCHEDULED_TASK_NAME", names.get(2));
			assertEquals("Nightly", params.get(2).getParamValue());
			assertEquals("AUDIT_PARAM_SCHEDULED_TASK_PLAN_MODE", names.get(5));
			assertEquals("AUDIT_PARAM_FIRST_RUN", names.get(6));
			assertEquals("2026-01-01 10:00", params.get(6).getParamValue());
			// No row name contains PASSWORD, so the password pair was filtered out.
			assertEquals(-1, String.join(",", names).indexOf("PASSWORD"));
		}
	}
}
