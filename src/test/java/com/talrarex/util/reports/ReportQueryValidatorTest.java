/*
 * Checks the report query validator: validate returns the query it accepts and throws on anything
 * but a single reading statement, while getType maps database column types to report types.
 */
package com.talrarex.util.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talrarex.util.reports.sqlquery.validator.Validator;
import com.talrarex.util.reports.sqlquery.validator.ValidatorFactory;

import org.junit.Test;

/** A report's own SQL query is let through only when it just reads. */
public class ReportQueryValidatorTest {

	private final Validator validator = new ValidatorFactory().make();

	private void refused(String query) {
		try {
			validator.validate(query);
			// fail throws an AssertionError, which is not an Exception, so a query that gets
			// through escapes the catch below and fails the test.
			fail("let through: " + query);
		} catch (Exception expected) {
			// refused
		}
	}

	@Test
	public void onlyOneReadingStatementPasses() throws Exception {
		// Leading spaces and the trailing " ;" are dropped, and the word delete inside a string
		// literal does not cause a refusal.
		assertEquals("select name from pm_reports where reportname = 'delete me'",
				validator.validate("  select name from pm_reports where reportname = 'delete me' ;"));
		refused("delete from pm_reports");
		refused("select 1; drop table pm_reports");
		refused("select 1 -- ; drop table x");
		refused("with d as (delete from pm_reports returning id) select * from d");
		refused("select * into copy_of_reports from pm_reports");
		refused("select * from pm_reports for update");
		refused("select pg_sleep(100)");
	}

	@Test
	public void columnTypesBecomeReportTypes() throws Exception {
		assertEquals("INTEGER", validator.getType("int8"));
		assertEquals("FLOAT", validator.getType("numeric"));
		assertEquals("DATE", validator.getType("timestamp"));
		assertEquals("STRING", validator.getType("varchar"));
	}
}
