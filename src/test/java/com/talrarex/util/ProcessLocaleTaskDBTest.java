/*
 * Starts three instances of the sample process in a fresh schema, then runs
 * ProcessLocale.updateProcessLocale through MemoryTask with the arguments 2 and true. The test
 * checks the task's result and then reads every ProcessTranslationTable row back: it expects three
 * distinct process ids, a non-empty name in each row and six rows in all, so each process gets two
 * names. The schema and the engine configuration are set up once for the class and dropped
 * afterwards.
 */
package com.talrarex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.ProcessTranslationTable;
import com.talrarex.database.TestSchema;
import com.talrarex.util.locale.ProcessLocale;
import com.talrarex.util.scheduledTasks.MemoryTask;

import java.util.HashSet;
import java.util.Set;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The scheduled task that translates the names of the engine's processes, batch by batch, run by the task runner. */
public class ProcessLocaleTaskDBTest {

	private static final String SCHEMA = "process_locale_task_test";
	private static ProgramDb db;

	@BeforeClass
	public static void start() throws Exception {
		// ProcessTranslationTable is mapped so that db.all can read the rows back; the two
		// registry beans are the ones the scheduled-task runner takes from the context.
		db = ProgramDb.start(SCHEMA, new Class<?>[] { ProcessTranslationTable.class }, new String[0],
				new String[] { "src/main/resources/sql/10-shark.sql" }, "workflowComponentRegistry",
				new com.valdador.pwfl.workflow.component.WorkflowComponentRegistry(), "pluginClassLoaderRegistry",
				new com.valdador.pwfl.reflection.PluginClassLoaderRegistry());
		// ProgramDb.start configures the engine with empty properties, so it is configured again
		// here to work on this schema.
		java.util.Properties engine = TestSchema.sharkProperties(SCHEMA);
		// the administrator of sql/10-shark.sql, as config-defaults/PlusWorkflow.conf names him
		engine.setProperty("DEFAULT_ADMINISTRATOR_USERNAME", "admin");
		engine.setProperty("DEFAULT_ADMINISTRATOR_PASSWORD", "admin");
		Shark.configure(engine);
		// Each process is created and started in its own transaction, and that transaction is
		// released in finally even when the commit fails.
		for (int i = 0; i < 3; i++) {
			SharkTransaction t = Shark.getInstance().createTransaction();
			try {
				SharkConnection c = Shark.getInstance().getSharkConnection();
				c.connect(t, "starter", "", "PlusWorkflow", null);
				WfProcess process = c.createProcess(t, "sample", "sample_process");
				process.start(t);
				t.commit();
			} finally {
				t.release();
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	@Test
	public void everyProcessGetsANamePerLanguageAcrossBatches() {
		MemoryTask task = new MemoryTask("updateProcessLocale", ProcessLocale.class, "updateProcessLocale",
				new Class<?>[] { int.class, boolean.class }, new Object[] { 2, true });
		task.start();
		assertTrue(String.valueOf(task.getStatus().getError()), task.getStatus().isSuccess());
		// The task returns 3, one for each process started in start().
		assertEquals(3, task.getStatus().getResult());
		Set<String> processes = new HashSet<String>();
		int rows = 0;
		for (ProcessTranslationTable t : db.all(ProcessTranslationTable.class)) {
			processes.add(t.getProcessId());
			assertTrue(t.getName(), t.getName() != null && !t.getName().isEmpty());
			rows++;
		}
		assertEquals(3, processes.size());
		// Six rows over three processes means two names per process.
		assertEquals(6, rows);
	}
}
