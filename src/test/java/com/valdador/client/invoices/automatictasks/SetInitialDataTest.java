/*
 * Checks SetInitialData with a proxy SQLFinder that answers every call by looking up the builder's
 * field parameter in a given map: a known constant comes back as a single row with the column
 * value, and an unknown one as no rows. TestBeans installs the finder only for the try block that
 * runs the task.
 */
package com.valdador.client.invoices.automatictasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.TestBeans;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.Test;

/** The invoice process's automatic task that sets the amount threshold from the process constants (pm_cust_process_constatns). */
public class SetInitialDataTest {

	private static TestBeans constants(Map<String, String> values) {
		SQLFinder finder = (SQLFinder) Proxy.newProxyInstance(SQLFinder.class.getClassLoader(), new Class<?>[] { SQLFinder.class },
				(proxy, method, args) -> {
					SQLBuilder builder = (SQLBuilder) args[0];
					String field = (String) builder.getParameters().get("field");
					return values.containsKey(field) ? Collections.singletonList(Collections.singletonMap("value", values.get(field)))
							: Collections.emptyList();
				});
		return TestBeans.install("sqlFinder", finder);
	}

	@Test
	public void theThresholdConstantBecomesTheNetAmountAsANumber() throws Exception {
		// The OUT parameter is declared as Double, so the constant's text 15000.50 must come back
		// as a number.
		AppParameter amount = new AppParameter("kwota_netto_pln", "o_kwota_netto_pln", "OUT", null, Double.class);
		try (TestBeans beans = constants(Collections.singletonMap("prog_kwotowy", "15000.50"))) {
			SetInitialData.execute(amount);
		}
		// Read after the beans are closed; the value stays on the parameter object.
		assertEquals(15000.50, (Double) amount.the_value, 0.001);
	}

	@Test
	public void aMissingThresholdStopsTheTask() throws Exception {
		AppParameter amount = new AppParameter("kwota_netto_pln", "o_kwota_netto_pln", "OUT", null, Double.class);
		try (TestBeans beans = constants(Collections.<String, String>emptyMap())) {
			SetInitialData.execute(amount);
			fail("no constant, no threshold");
		} catch (Exception e) {
			assertEquals(true, e.getMessage().startsWith("Brak parametru prog_kwotowy"));
		}
	}
}
