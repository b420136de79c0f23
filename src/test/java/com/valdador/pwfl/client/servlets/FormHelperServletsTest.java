/*
 * Calls three form-helper servlets with POST mock requests built from name and value pairs. Each
 * test looks for the answer as a name and value element pair in the returned XML. The third
 * servlet reads a task's variables through an ActivityService proxy installed only for that test.
 */
package com.valdador.pwfl.client.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdador.client.servlet.GetProcessValue;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The servlets a form's fields call to fill another field: a product of amounts, a value chosen by a condition, a variable of the task. */
public class FormHelperServletsTest {

	/**
	 * Arguments are read as name and value pairs; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	private static MockHttpServletRequest request(String... namesAndValues) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		for (int i = 0; i < namesAndValues.length; i += 2) {
			request.setParameter(namesAndValues[i], namesAndValues[i + 1]);
		}
		return request;
	}

	/**
	 * Builds the name and value element pair that the servlets' XML answer is expected to contain.
	 */
	private static String item(String name, String value) {
		return "<name>" + name + "</name><value>" + value + "</value>";
	}

	@Test
	public void bothAmountsAreMultipliedByTheSharedFactorWithACommaAsDecimalSeparator() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The factor 2,5 is read with a comma as the decimal point: net = 2.5 × 4 = 10.0 and gross
		// = 2.5 × 1.2 = 3.0, and both are written back with a dot.
		new DoubleAmountMultiplication().doPost(request("dest", "net", "dest1", "gross", "param", "2,5", "param1", "4", "param2", "1,2"),
				response);
		String xml = response.getContentAsString();
		assertTrue(xml, xml.contains(item("net", "10.0")));
		assertTrue(xml, xml.contains(item("gross", "3.0")));
	}

	@Test
	public void theFieldGetsTheFirstValueWhenTheConditionMatchesElseTheSecond() throws Exception {
		MockHttpServletResponse yes = new MockHttpServletResponse();
		// param equals param1 ("PL" = "PL"), so approver gets param2; in the second call "pl"
		// differs from "PL", so the comparison is case-sensitive and approver gets param3.
		new ConditionalMoveField().doPost(request("dest", "approver", "param", "PL", "param1", "PL", "param2", "anowak", "param3", "jkowalski"), yes);
		assertTrue(yes.getContentAsString(), yes.getContentAsString().contains(item("approver", "anowak")));
		MockHttpServletResponse no = new MockHttpServletResponse();
		new ConditionalMoveField().doPost(request("dest", "approver", "param", "pl", "param1", "PL", "param2", "anowak", "param3", "jkowalski"), no);
		assertTrue(no.getContentAsString(), no.getContentAsString().contains(item("approver", "jkowalski")));
	}

	@Test
	public void theTasksVariableIsSentBackOrNothingForAnUnknownOne() throws Exception {
		// The proxy checks that the only call is getActivityContext with the process id first and
		// the activity id second, and it answers with a map holding comment alone.
		ActivityService activities = (ActivityService) Proxy.newProxyInstance(ActivityService.class.getClassLoader(),
				new Class<?>[] { ActivityService.class }, (proxy, method, args) -> {
					assertEquals("getActivityContext", method.getName());
					assertEquals("proc_1", args[0]);
					assertEquals("act_1", args[1]);
					return Collections.singletonMap("comment", "Looks fine");
				});
		try (TestBeans beans = TestBeans.install("activityService", activities)) {
			MockHttpServletResponse response = new MockHttpServletResponse();
			new GetProcessValue().doPost(request("variableName", "comment", "activityId", "act_1", "processId", "proc_1"), response);
			assertTrue(response.getContentAsString(), response.getContentAsString().contains(item("dest", "Looks fine")));
			response = new MockHttpServletResponse();
			new GetProcessValue().doPost(request("variableName", "decision", "activityId", "act_1", "processId", "proc_1"), response);
			// A variable missing from the context comes back as an empty value under dest.
			assertTrue(response.getContentAsString(), response.getContentAsString().contains(item("dest", "")));
		}
	}
}
