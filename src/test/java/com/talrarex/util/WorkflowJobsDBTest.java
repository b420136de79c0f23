/*
 * Runs workflow jobs on the sample package in a schema shared by three tests. The schema is set up
 * with the engine's SQL script and the runner's registry beans. The engine is reconfigured on this
 * schema with its administrator account, and an extra user is added to the Administrators group.
 * One test runs XpdlTools' index-table job twice and reads the column list from
 * information_schema. The two other tests each start their own sample process, and then query it
 * through GetProcessAssignmentsServlet and ActivityFinder. Test order is not fixed, so these two
 * search among every process started so far.
 */
package com.talrarex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.CUF.CufDb;
import com.talrarex.CUF.util.extension.ActivityFinder;
import com.talrarex.database.TestSchema;
import com.talrarex.servlet.GetProcessAssignmentsServlet;
import com.talrarex.util.workflowData.XpdlTools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The 002 jobs on the engine's processes (the shipped sample package): the scheduled task that makes the index
 * table of each process with a column per variable, and the open assignments of a process (GetProcessAssignmentsServlet).
 */
public class WorkflowJobsDBTest {

	private static final String SCHEMA = "test_workflow_jobs";
	private static ProgramDb db;

	@BeforeClass
	public static void start() throws Exception {
		// With no extra arguments, runnerBeans supplies only the two registry beans the task
		// runner needs.
		db = ProgramDb.start(SCHEMA, new Class<?>[0], new String[0], new String[] { "src/main/resources/sql/10-shark.sql" },
				JobRunner.runnerBeans());
		// the engine administrator the program's own engine calls use (10-shark.sql's "admin", password "admin")
		Properties shark = TestSchema.sharkProperties(SCHEMA);
		shark.setProperty("DEFAULT_ADMINISTRATOR_USERNAME", "admin");
		shark.setProperty("DEFAULT_ADMINISTRATOR_PASSWORD", "admin");
		// ProgramDb.start left the engine with empty properties, so it has to be configured again
		// for this schema.
		Shark.configure(shark);
		Shark.getInstance().getAdminInterface().getUserGroupAdministration().createUser("Administrators", "tester", "x", "Anna", "Tester", null);
	}

	@AfterClass
	public static void stop() throws Exception {
		// The engine goes back to the empty configuration before the schema it points at is
		// dropped.
		Shark.configure(new Properties());
		if (db != null) {
			db.close();
		}
	}

	@Test
	public void theIndexTableOfTheProcessGetsAColumnForEachVariable() throws Exception {
		// runTask passes "sample" as the one String parameter and fails the test unless the task
		// succeeds.
		JobRunner.runTask(XpdlTools.class, "updateDataBaseAfterSharkPackageUpdate", "sample");
		List<String> columns = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
				Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select column_name from information_schema.columns where table_schema = '" + SCHEMA
						+ "' and table_name = 'pm_idx_sample_process'")) {
			while (rs.next()) {
				// Names are lower-cased so that the check does not depend on the case the database
				// reports them in.
				columns.add(rs.getString(1).toLowerCase());
			}
		}
		// containsAll allows the table to hold other columns besides the three variables.
		assertTrue(columns.toString(), columns.containsAll(java.util.Arrays.asList("decision", "comment", "document_number")));
		int before = columns.size();
		// A second run of the job must leave the column count unchanged, with no column added
		// twice.
		JobRunner.runTask(XpdlTools.class, "updateDataBaseAfterSharkPackageUpdate", "sample");
		assertEquals(before, count());
	}

	/**
	 * Returns how many columns the sample process's index table has right now.
	 */
	private static int count() throws Exception {
		try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
				Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select count(*) from information_schema.columns where table_schema = '" + SCHEMA
						+ "' and table_name = 'pm_idx_sample_process'")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void theOpenAssignmentsOfAProcessAreListedWithTheirAssignees() throws Exception {
		// started[0] is the new process's id and started[1] is the id of its open activity.
		String[] started = CufDb.startSample(null);
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		request.setParameter("processId", started[0]);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new GetProcessAssignmentsServlet().doPost(request, response);
		JSONObject json = new JSONObject(response.getContentAsString());
		// The list is read from "records" if the response has that key, otherwise from "data".
		JSONArray records = json.getJSONArray(json.has("records") ? "records" : "data");
		// The freshly started process has exactly one open assignment, even when earlier tests
		// have started other processes.
		assertEquals(response.getContentAsString(), 1, records.length());
		JSONObject assignment = records.getJSONObject(0);
		assertEquals(started[1], assignment.getString("activityId"));
		// The assignment is still unaccepted but already has candidate assignees.
		assertEquals("false", assignment.getString("assigned"));
		assertTrue(assignment.toString(), assignment.getString("assignees").length() > 0);
	}

	/** The search of the tasks assigned to a group's members (resource type "group" of the acceptance tasks). */
	@Test
	public void theTasksOfTheMembersOfAGroupAreFound() throws Exception {
		String[] started = CufDb.startSample(null);
		Map<String, Object> params = new HashMap<>();
		params.put("processDefId", "sample_process");
		params.put("resourceType", "group");
		params.put("resourceName", "Administrators");
		// Row keys come back lower-case, so the match uses "activityid".
		List<Map<String, Object>> found = new ActivityFinder().find(params);
		// anyMatch is used because other tests may have left more sample processes in the shared
		// schema.
		assertTrue(found.toString(), found.stream().anyMatch(row -> started[1].equals(row.get("activityid"))));
	}
}
