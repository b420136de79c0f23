/*
 * Tests the deactivation controller's other endpoints with no database. Every collaborator is a
 * dynamic proxy built by service(), which answers each call by method name from a map and logs it
 * into calls. setUp wires one process type with one participant and two activities; only review
 * holds an assignment and a redirection for the user jan. The tests read the JSON trees the
 * endpoints return, or check the logged calls and the request's audit attributes.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.workflow.activity.ActivityRedirection;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.assignment.AssignmentService;
import com.valdador.pwfl.workflow.assignment.WfParticipant;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import org.enhydra.shark.Shark;
import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * 004's user deactivation endpoints besides emptyTaskUser, through Spring MVC standalone over services that know one
 * process type (the engine stand-in's sample_process) with the participant "reviewer" and its activities review and
 * approve; "jan" is assigned to review, whose redirection goes to "anowak". Every service call is recorded.
 */
public class UserDeactivationEndpointsTest {

	/**
	 * JUnit makes a new instance for each test, so the log starts empty; entries read "method
	 * [args]", as Arrays.deepToString prints them.
	 */
	private final List<String> calls = new ArrayList<>();
	private MockMvc mvc;

	/** A service answering each call by method name (null when not listed), recording "method args". */
	private <T> T service(Class<T> type, Map<String, Function<Object[], Object>> answers) {
		// Methods declared by Object get null and are not logged, so only interface calls show up
		// in calls.
		return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			if (m.getDeclaringClass() == Object.class) {
				return null;
			}
			// A call with no arguments is logged as "method []"; activateUser with jan is logged
			// as "activateUser [jan]".
			calls.add(m.getName() + " " + (a == null ? "[]" : Arrays.deepToString(a)));
			Function<Object[], Object> answer = answers.get(m.getName());
			// A method missing from the map answers null.
			return answer == null ? null : answer.apply(a);
		}));
	}

	/**
	 * A User with only its user name set.
	 */
	private static User user(String name) {
		User u = new User();
		u.setUserName(name);
		return u;
	}

	@Before
	public void setUp() {
		// Empty engine properties, so no setting left by another test affects the controller.
		Shark.configure(new Properties());
		// A redirection of review from jan to anowak, which getRedirections returns for jan.
		ActivityRedirection review = new ActivityRedirection();
		review.setProcessDefId("sample_process");
		review.setActivityDefId("review");
		review.setSourceUser(user("jan"));
		review.setTargetUsers(Collections.singleton(user("anowak")));
		Role reviewer = new Role("sample", "sample_process", "reviewer");
		reviewer.setRoleName("Reviewer");
		UserDeactivationController controller = new UserDeactivationController();
		// One process type with one participant, whose role maps to the activities review and
		// approve, in that order.
		ReflectionTestUtils.setField(controller, "processService", service(ProcessService.class, Map.of(
				"getAllProcessTypes", a -> List.of(new ProcessType("sample", "sample_process", "Sample", "", "", "")),
				"getParticipantsFromProcess", a -> List.of(new WfParticipant("reviewer", "Reviewer")),
				"getRoleActivityMap", a -> Map.of("reviewer", List.of(new ActivityType("sample_process", "review", "Review", "", "reviewer"),
						new ActivityType("sample_process", "approve", "Approve", "", "reviewer"))))));
		// Argument 1 is the activity id and argument 2 the user; only review for jan yields an
		// assignment, so approve stays unassigned.
		ReflectionTestUtils.setField(controller, "assignmentService", service(AssignmentService.class, Map.of(
				"getAssignments", a -> "review".equals(a[1]) && "jan".equals(a[2]) ? List.of(Map.of("user", "jan")) : List.of())));
		// Only jan, the first argument, has redirections.
		ReflectionTestUtils.setField(controller, "activityRedirectonService", service(ActivityRedirectionService.class, Map.of(
				"getRedirections", a -> "jan".equals(a[0]) ? List.of(review) : List.of())));
		ReflectionTestUtils.setField(controller, "activityService", service(ActivityService.class, Map.of(
				"getActivityName", a -> "review".equals(a[1]) ? "Review" : null)));
		// findByActivity always returns the reviewer role, whatever the activity.
		ReflectionTestUtils.setField(controller, "roleFinder", service(RoleFinder.class, Map.of("findByActivity", a -> reviewer)));
		// getUser builds a user from the requested name, so every name is known here.
		ReflectionTestUtils.setField(controller, "userService", service(UserService.class, Map.of("getUser", a -> user((String) a[0]))));
		ReflectionTestUtils.setField(controller, "userFinder", service(UserFinder.class, Map.of("findByCriteria", a -> List.of(user("anowak")))));
		ReflectionTestUtils.setField(controller, "userGroupFinder", service(UserGroupFinder.class, Map.of()));
		// Every request accepts JSON by default.
		mvc = MockMvcBuilders.standaloneSetup(controller).defaultRequest(get("/").accept(MediaType.APPLICATION_JSON)).build();
	}

	private JsonNode json(MvcResult result) throws Exception {
		return new ObjectMapper().readTree(result.getResponse().getContentAsString());
	}

	@Test
	public void processTypesMarkTheActivitiesTheUserIsAssignedTo() throws Exception {
		// Walks the tree from the first process to its first participant and then to that
		// participant's activities.
		JsonNode activities = json(mvc.perform(get("/userdeactivation/processTypes").param("userName", "jan")).andReturn())
				.get(0).get("children").get(0).get("children");
		assertEquals("review", activities.get(0).get("activityDefId").asText());
		assertTrue(activities.get(0).get("assigned").asBoolean());
		assertFalse(activities.get(1).get("assigned").asBoolean());
	}

	@Test
	public void processesCarryTheRedirectionsOfTheUsersActivities() throws Exception {
		JsonNode processes = json(mvc.perform(get("/userdeactivation/deactivate/processes").param("userName", "jan")).andReturn());
		JsonNode review = processes.get(0).get("children").get(0).get("children").get(0);
		// The assignments come from the redirection's target users, not from the assignment
		// service.
		assertEquals("[\"anowak\"]", review.get("assignments").toString());
		assertFalse(review.get("group").asBoolean());
		// Both addresses must answer with the same JSON tree.
		assertEquals("the deprecated address answers the same", processes,
				json(mvc.perform(get("/userdeactivation/deactivate").param("userName", "jan")).andReturn()));
	}

	@Test
	public void changeTransfersTheTasksStoresTheRedirectionsAndAuditsTheAssignments() throws Exception {
		// The change form moves jan's review task to anowak.
		String body = "{\"userName\":\"jan\",\"processes\":[{\"name\":\"Sample\",\"processDefId\":\"sample_process\",\"children\":"
				+ "[{\"id\":\"reviewer\",\"name\":\"Reviewer\",\"children\":[{\"name\":\"Review\",\"activityDefId\":\"review\","
				+ "\"assignments\":[\"anowak\"]}]}]}]}";
		MvcResult result = mvc.perform(post("/userdeactivation/change").contentType(MediaType.APPLICATION_JSON).content(body)).andReturn();
		assertEquals(200, result.getResponse().getStatus());
		// The transfer receives the process definition, the activity, the source user and the list
		// of target users.
		assertTrue(calls.contains("transferToUsers [sample_process, review, jan, [anowak]]"));
		String stored = calls.stream().filter(c -> c.startsWith("updateActivityRedirections")).findFirst().orElse("none");
		// The stored redirections are the first argument; the last argument is the user whose
		// redirections they are.
		assertTrue(stored, stored.endsWith(", jan]"));
		assertEquals("deactivatedUsername=jan@AUDIT_PARAM@processAssignment=Sample > Reviewer > Review > anowak</br></br>@AUDIT_PARAM@",
				result.getRequest().getAttribute("auditExtraParam"));
		// The controller marks the audit as successful on the request.
		assertEquals(true, result.getRequest().getAttribute("auditSuccess"));
	}

	@Test
	public void activateGivesTheUserBackItsAccount() throws Exception {
		assertEquals(200, mvc.perform(get("/userdeactivation/activate").param("userName", "jan")).andReturn().getResponse().getStatus());
		// Activation makes exactly one service call and nothing else.
		assertEquals(List.of("activateUser [jan]"), calls);
	}
}
