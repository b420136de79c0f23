/*
 * Saves a category named Nightly and a task in it directly through the database. The test then
 * posts the task's id with a category name not yet stored to ScheduledTasksCategoryServlet.
 * Afterwards only "Reports" must exist, so the new category is created, and Nightly, left with no
 * task, is gone. A GET with no parameters must then report one category.
 */
package com.talrarex.servlet.scheduledTasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.util.ProgramDb;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The categories of the scheduled tasks page: moving a task into a new category, and the list the page reads. */
public class ScheduledTasksCategoryServletDBTest {

	private static ProgramDb db;

	@BeforeClass
	public static void start() throws Exception {
		db = ProgramDb.start("task_category_test", new Class<?>[] { ScheduledTaskCategory.class },
				new String[] { "hbm/ScheduledTasksTable.hbm.xml", "hbm/ScheduledTasksParametersTable.hbm.xml", "hbm/ScheduledTaskHistory.hbm.xml" },
				new String[0]);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Names of all stored categories, sorted so the comparison does not depend on the order db.all
	 * returns them.
	 */
	private static List<String> categoryNames() {
		List<String> names = new ArrayList<String>();
		for (ScheduledTaskCategory c : db.all(ScheduledTaskCategory.class)) {
			names.add(c.getName());
		}
		java.util.Collections.sort(names);
		return names;
	}

	@Test
	public void aTaskMovedToANewCategoryTakesItAndItsEmptiedOldCategoryGoes() throws Exception {
		ScheduledTaskCategory old = new ScheduledTaskCategory("Nightly");
		db.save(old);
		ScheduledTasksTable task = new ScheduledTasksTable("cleanup", "d", true, "x.Cleanup", "run", new Date(), new Date(), null, 60000L);
		// The task is put in Nightly before it is saved, so it is stored with that category.
		task.setCategory(old);
		long taskId = (Long) db.save(task);

		MockHttpServletRequest post = new MockHttpServletRequest("POST", "/");
		post.setParameter("task", String.valueOf(taskId));
		post.setParameter("category", "Reports");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new ScheduledTasksCategoryServlet().doPost(post, response);
		assertEquals(200, response.getStatus());
		// Exactly one name is left: Reports was created and the emptied Nightly was removed.
		assertEquals(java.util.Arrays.asList("Reports"), categoryNames());

		MockHttpServletResponse list = new MockHttpServletResponse();
		// The JSON list carries a "total" count, here one.
		new ScheduledTasksCategoryServlet().doGet(new MockHttpServletRequest("GET", "/"), list);
		String json = list.getContentAsString();
		assertTrue(json, json.contains("\"total\":1"));
		assertTrue(json, json.contains("Reports"));
	}
}
