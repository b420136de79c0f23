/*
 * Runs two SAP scheduled tasks through MemoryTask, the way the task runner calls them, with
 * TaskFixture's engine and proxies for the workflow services. Each test judges a task by its
 * status and by what the proxies recorded. The activity finder supplies the waiting invoices, the
 * assignment proxy logs every call, and an anonymous migration service captures what the transfer
 * hands over.
 */
package com.valdador.client.util.extension.integrations;

import static com.valdador.client.util.extension.TaskFixture.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrarex.util.scheduledTasks.MemoryTask;
import com.valdador.client.util.extension.TaskFixture;
import com.valdador.client.util.extension.invoicesProcess.plannedtasks.UpdateInvoiceDataFromSap;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.assignment.AssignmentService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * 004's SAP scheduled tasks run as the scheduled-task runner runs them (a MemoryTask of class, method and text
 * parameters), with SAP settings but no SAP behind the JCo stand-in.
 */
public class SapScheduledTasksTest {

	/**
	 * Every call the assignment proxy receives, as the method name and its argument array; an
	 * empty list proves that nothing was assigned or accepted.
	 */
	private final List<String> calls = new ArrayList<>();

	/**
	 * Every parameter is declared a String, as the runner passes text parameters. Callers read the
	 * status right after start, so they rely on start running the task to its end.
	 */
	private static MemoryTask run(Class<?> task, String method, String... params) {
		Class<?>[] types = new Class<?>[params.length];
		Arrays.fill(types, String.class);
		MemoryTask t = new MemoryTask(method, task, method, types, params);
		t.start();
		return t;
	}

	/**
	 * The registries the runner needs and the recording assignment proxy come first, then the
	 * test's own name, bean pairs, all flattened into the array TaskFixture takes.
	 */
	private Object[] runnerBeans(Object... more) {
		List<Object> all = new ArrayList<>(List.of("workflowComponentRegistry", new com.valdador.pwfl.workflow.component.WorkflowComponentRegistry(),
				"pluginClassLoaderRegistry", new com.valdador.pwfl.reflection.PluginClassLoaderRegistry(),
				"assignmentService", stub(AssignmentService.class, (m, a) -> calls.add(m + " " + Arrays.toString(a)))));
		all.addAll(List.of(more));
		return all.toArray();
	}

	@Test
	public void updateInvoiceDataFromSapAsksSapForEachWaitingInvoiceAndMovesNoneOnWithoutAnAnswer() throws Exception {
		List<Activity> waiting = new ArrayList<>();
		ActivityFinder finder = stub(ActivityFinder.class, (m, a) -> m.equals("findByCriteria") ? new ArrayList<>(waiting) : null);
		try (TaskFixture f = new TaskFixture(runnerBeans("activityFinder", finder))) {
			// With no waiting activities the task succeeds and reports 0.
			MemoryTask none = run(UpdateInvoiceDataFromSap.class, "checkDataInSap");
			assertTrue(String.valueOf(none.getStatus().getError()), none.getStatus().isSuccess());
			assertEquals(0, none.getStatus().getResult());

			// One activity of process p1, activity a1; every other getter answers null.
			waiting.add(stub(Activity.class, (m, a) -> m.equals("getProcessId") ? "p1" : m.equals("getActivityId") ? "a1" : null));
			f.activityContext.put("sap_inv_number", "5105600001");
			f.activityContext.put("posting_date", "2026-03-01");
			f.activityContext.put("barcode_no", "BC1");
			MemoryTask one = run(UpdateInvoiceDataFromSap.class, "checkDataInSap");
			assertFalse("SAP gave no invoice status", one.getStatus().isSuccess());
			Throwable error = one.getStatus().getError();
			// The root cause is what the task's SAP call threw, so its stack must pass through
			// getInvoiceStatusAndRefDocNr.
			while (error.getCause() != null) {
				error = error.getCause();
			}
			assertTrue("stopped at the SAP status answer", Arrays.stream(error.getStackTrace())
					.anyMatch(frame -> frame.getMethodName().equals("getInvoiceStatusAndRefDocNr")));
			assertEquals("no activity is assigned or accepted", List.of(), calls);
		}
	}

	@Test
	public void updateInvoiceDataFromSapChecksTheInvoicesAfterOneThatFails() throws Exception {
		List<String> asked = new ArrayList<>();
		List<Activity> waiting = new ArrayList<>();
		for (String p : new String[] { "p1", "p2" }) {
			// Each proxy logs every method it receives together with its process id, so the list
			// shows whether the task reached the second activity.
			waiting.add(stub(Activity.class, (m, a) -> {
				asked.add(p + " " + m);
				return m.equals("getProcessId") ? p : "a1";
			}));
		}
		// This finder answers the list for any method. No status is checked, because the assertion
		// only needs the loop to go on to p2 after the first invoice fails.
		try (TaskFixture f = new TaskFixture(runnerBeans("activityFinder", stub(ActivityFinder.class, (m, a) -> waiting)))) {
			f.activityContext.put("sap_inv_number", "5105600001");
			f.activityContext.put("posting_date", "2026-03-01");
			run(UpdateInvoiceDataFromSap.class, "checkDataInSap");
			assertTrue("the second invoice is checked after SAP gave no status for the first", asked.contains("p2 getProcessId"));
		}
	}

	@Test
	public void transferDataFromSapHandsTheTableRowsAndColumnsToTheMigration() throws Exception {
		List<String> migrated = new ArrayList<>();
		SapMigrationService migration = new SapMigrationService() {
			@Override
			public void migrateData(String tableName, List<HashMap<String, Object>> data, List<String> columns) {
				migrated.add(tableName + " " + data + " " + columns);
			}
		};
		try (TaskFixture f = new TaskFixture(runnerBeans("sapMigrationService", migration))) {
			// The columns are given as one comma-separated text and arrive split, so "LIFNR,NAME1"
			// becomes [LIFNR, NAME1], with an empty row list because no rows came back.
			MemoryTask t = run(ScheduledTasks.class, "transferDataFromSapToPWF", "Z_PWF_GET_VENDORS", "ET_VENDORS", "LIFNR,NAME1",
					"pwf_sap_vendors");
			assertTrue(String.valueOf(t.getStatus().getError()), t.getStatus().isSuccess());
			assertEquals(List.of("pwf_sap_vendors [] [LIFNR, NAME1]"), migrated);
		}
	}
}
