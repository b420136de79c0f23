/*
 * Runs ActivitiesAction and GetParticipantsAction against the sample package, with the engine
 * configured once before any test. Each test builds an "admin" request with ProgramDb.request,
 * calls execute directly with a mapping from ProgramDb.mapping, then reads what the action put
 * into request attributes. The activities test checks the listed variable names and their order.
 * The participants test checks that one named process yields its single participant and that "*"
 * yields no list at all.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talrarex.util.ActivityVariable;
import com.talrarex.util.ParticipantInfo;
import com.talrarex.util.ProgramDb;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The pages that list a process definition's activities (Activities.do) and participants (GetParticipants.do), on the sample package. */
public class ProcessDefinitionActionsTest {

	@BeforeClass
	public static void engine() {
		// Empty Properties, so every engine call in these tests runs with no property set.
		Shark.configure(new Properties());
	}

	@Test
	public void activitiesOfTheProcessDefinitionAreListedInItsOrder() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("admin");
		request.setParameter("procTypeId", "sample_process");
		request.setParameter("processPackageId", "sample");
		assertEquals("showActivities", new ActivitiesAction()
				.execute(ProgramDb.mapping("showActivities"), null, request, new MockHttpServletResponse()).getName());
		List<String> ids = new ArrayList<String>();
		// The list is read under the key exactly as written here, and each element is cast to
		// ActivityVariable, so another key or element type fails this loop.
		for (Object a : (List<?>) request.getAttribute("alActicities")) {
			ids.add(((ActivityVariable) a).getM_sVariableName());
		}
		// List equality compares position by position, so the same three names in another order
		// also fail.
		assertEquals(java.util.Arrays.asList("review", "number", "rejected"), ids);
		assertEquals("sample_process", request.getAttribute("procTypeId"));
	}

	@Test
	public void participantsOfOneProcessAreListedAndNoneForAllProcesses() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("admin");
		request.setParameter("processName", "sample_process");
		assertEquals("showParticipants", new GetParticipantsAction()
				.execute(ProgramDb.mapping("showParticipants", "welcome"), null, request, new MockHttpServletResponse()).getName());
		List<?> participants = (List<?>) request.getAttribute("alParticipantList");
		assertEquals(1, participants.size());
		assertEquals("worker", ((ParticipantInfo) participants.get(0)).getM_sParticipantId());

		request = ProgramDb.request("admin");
		// A fresh request is needed because attributes from the first call would otherwise still
		// be present.
		request.setParameter("processName", "*");
		new GetParticipantsAction().execute(ProgramDb.mapping("showParticipants", "welcome"), null, request, new MockHttpServletResponse());
		// With processName "*" the action leaves the attribute unset rather than storing an empty
		// list.
		assertNull(request.getAttribute("alParticipantList"));
	}
}
