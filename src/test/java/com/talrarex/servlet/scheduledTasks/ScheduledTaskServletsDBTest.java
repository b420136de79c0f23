/*
 * Calls NewScheduledTaskServlet and ScheduledTasksServlet directly with mock requests, against one
 * schema that maps tasks, their parameters and history, the category entity and the job runner's
 * beans. The first test asks which methods a class offers as tasks, including an unknown class.
 * The second posts a new task and checks its period, active flag and new category. The third lists
 * a task saved directly, renames it and sends an unknown action. All tests share the schema, so
 * they look tasks up by name or id instead of assuming an empty table.
 */
package com.talrarex.servlet.scheduledTasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.util.ProgramDb;
import com.talrarex.util.JobRunner;
import com.valdador.client.invoices.plannedTasks.BookingTools;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The scheduled tasks' page: the methods a class offers as tasks, a new task, the tasks' list and a change of a task. */
public class ScheduledTaskServletsDBTest {

	private static ProgramDb db;

	@BeforeClass
	public static void start() throws Exception {
		// Unlike the other start calls here, the job runner's beans are also handed to the started
		// program.
		db = ProgramDb.start("test_task_servlets", new Class<?>[] { ScheduledTaskCategory.class },
				new String[] { "hbm/ScheduledTasksTable.hbm.xml", "hbm/ScheduledTasksParametersTable.hbm.xml", "hbm/ScheduledTaskHistory.hbm.xml" },
				new String[0], JobRunner.runnerBeans());
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	@Test
	public void theTaskMethodsOfAClassAreListedWithoutTheRunnersOwn() throws Exception {
		// The response carries a "results" count and a "methods" array; for BookingTools a single
		// method, checkBookingInFK, is expected.
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
		request.setParameter("classname", BookingTools.class.getName());
		MockHttpServletResponse response = new MockHttpServletResponse();
		new NewScheduledTaskServlet().doGet(request, response);
		JSONObject json = new JSONObject(response.getContentAsString());
		assertEquals(1, json.getInt("results"));
		assertTrue(json.toString(), json.getJSONArray("methods").getJSONObject(0).toString().contains("checkBookingInFK"));
		// The same request object is reused with only classname changed; a class that cannot be
		// found must give status 400.
		request.setParameter("classname", "no.such.Task");
		MockHttpServletResponse missing = new MockHttpServletResponse();
		new NewScheduledTaskServlet().doGet(request, missing);
		assertEquals(400, missing.getStatus());
	}

	@Test
	public void aNewTaskIsStoredWithItsPeriodParametersAndANewCategory() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		request.setParameter("name", "Booking");
		request.setParameter("description", "FK");
		request.setParameter("method", "checkBookingInFK");
		request.setParameter("classname", BookingTools.class.getName());
		request.setParameter("categoryName", "Invoices");
		// params is a JSON array with one entry per method argument, giving its type, value and
		// position (0 here).
		request.setParameter("params", "[{\"parameter_type\":\"java.lang.String\",\"parameter_value\":\"invoice\",\"parameter_position\":0}]");
		request.setParameter("firstRun", "2027-01-02 03:04:05");
		// periodValue and periodUnit combine into milliseconds: 2 days is 2 × 86,400,000 =
		// 172,800,000, the value checked below.
		request.setParameter("periodValue", "2");
		request.setParameter("periodUnit", "day");
		// "on" is the value a checked form checkbox sends; it must be stored as Boolean.TRUE.
		request.setParameter("active", "on");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new NewScheduledTaskServlet().doPost(request, response);
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("\"success\":true"));
		ScheduledTasksTable task = null;
		// Keeps the last stored task named Booking, so rows left by other tests do not matter.
		for (ScheduledTasksTable t : db.all(ScheduledTasksTable.class)) {
			task = "Booking".equals(t.getName()) ? t : task;
		}
		assertEquals(Long.valueOf(2 * 86400000L), task.getPeriod_miliseconds());
		assertEquals(Boolean.TRUE, task.getIs_active());
		// The category name "Invoices" did not exist before, so posting the task must also create
		// it.
		assertEquals("Invoices", db.all(ScheduledTaskCategory.class).get(0).getName());
	}

	@Test
	public void theTasksAreListedAndATaskIsRenamedAndAnUnknownActionRefused() throws Exception {
		ScheduledTasksTable task = new ScheduledTasksTable("cleanup", "d", false, "x.Cleanup", "run", new Date(), new Date(), null, 60000L);
		// The task is saved straight through the database, so the list check does not depend on
		// the new-task servlet; save returns the generated id as a Long.
		long id = (Long) db.save(task);
		MockHttpServletRequest list = new MockHttpServletRequest("GET", "/");
		// "all" asks for the tasks of every category.
		list.setParameter("category", "all");
		MockHttpServletResponse listed = new MockHttpServletResponse();
		new ScheduledTasksServlet().doGet(list, listed);
		JSONArray tasks = new JSONObject(listed.getContentAsString()).getJSONArray("tasks");
		assertTrue(tasks.toString(), tasks.toString().contains("cleanup"));

		MockHttpServletRequest update = new MockHttpServletRequest("POST", "/");
		// An update names the task by id, the field by property and the new content by value.
		update.setParameter("action", "update");
		update.setParameter("id", String.valueOf(id));
		update.setParameter("property", "name");
		update.setParameter("value", "nightly cleanup");
		MockHttpServletResponse updated = new MockHttpServletResponse();
		new ScheduledTasksServlet().doPost(update, updated);
		assertTrue(updated.getContentAsString(), updated.getContentAsString().contains("\"success\":true"));
		List<ScheduledTasksTable> all = db.all(ScheduledTasksTable.class);
		boolean renamed = false;
		for (ScheduledTasksTable t : all) {
			// |= means any row with this id and the new name sets renamed.
			renamed |= t.getId() == id && "nightly cleanup".equals(t.getName());
		}
		assertTrue(renamed);

		// Only the action changes on the reused request; an action the servlet does not know must
		// give status 400.
		update.setParameter("action", "explode");
		MockHttpServletResponse refused = new MockHttpServletResponse();
		new ScheduledTasksServlet().doPost(update, refused);
		assertEquals(400, refused.getStatus());
	}
}
