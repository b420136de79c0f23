/*
 * Checks that the responsible-person chooser reads the process context through the process service
 * bean and turns the variable named by the Realizator custom key into one row per
 * semicolon-separated login, and that its definition points back at the chooser. A dynamic proxy
 * stands in for ProcessService and answers only getProcessContext for proc_1, so any other call
 * fails with the method's name. TestBeans installs the proxy for the try block and removes it when
 * the block closes.
 */
package com.valdador.client.datachoosers;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The chooser of the responsible person among the doers that a process variable lists, as the data-chooser servlet calls it. */
public class ResponsiblePersonDataChooserTest {

	@Test
	public void eachLoginOfTheVariableNamedByTheRealizatorKeyIsARow() throws Exception {
		Map<String, Object> context = new HashMap<String, Object>();
		// Two logins joined by a semicolon should become the two rows asserted below, in the same
		// order.
		context.put("wykonawcy", "anowak;jkowalski");
		ProcessService processes = (ProcessService) Proxy.newProxyInstance(ProcessService.class.getClassLoader(),
				new Class<?>[] { ProcessService.class }, (proxy, method, args) -> {
					if (method.getName().equals("getProcessContext") && "proc_1".equals(args[0])) {
						return context;
					}
					// Throwing on every other call makes the test fail at once if the chooser
					// needs any other service method.
					throw new UnsupportedOperationException(method.getName());
				});
		try (TestBeans beans = TestBeans.install("processService", processes)) {
			ResponsiblePersonDataChooser chooser = new ResponsiblePersonDataChooser();
			Map<String, String> criteria = Collections.singletonMap("processId", "proc_1");
			Map<String, String> keys = Collections.singletonMap("Realizator", "wykonawcy");
			// Offset 0 and limit 10 cover both rows; criteria carry the process id and the custom
			// keys map Realizator to the variable holding the logins.
			List<Map<String, String>> rows = chooser.getDataChooserResult(0, 10, null, null, criteria, keys);
			assertEquals(2, rows.size());
			assertEquals("anowak", rows.get(0).get("Login"));
			assertEquals("jkowalski", rows.get(1).get("Login"));
			// The size is asked with the same criteria and keys and must agree with the two rows
			// returned.
			assertEquals(2, chooser.getDataChooserResultSize(criteria, keys));
			// its definition names the chooser, the key and the mapping it reads and writes
			ResponsiblePersonDataChooserDef def = new ResponsiblePersonDataChooserDef();
			// The definition's first id is used for every lookup below, in both languages.
			String id = def.getIds().get(0);
			assertEquals(ResponsiblePersonDataChooser.class.getName(), def.getDef(id, "pl").getClasspath());
			assertEquals("Realizator", def.getCustomKeys(id, "en").get(0).getId());
			assertEquals("Login", def.getMappings(id, "pl").get(0).getId());
		}
	}
}
