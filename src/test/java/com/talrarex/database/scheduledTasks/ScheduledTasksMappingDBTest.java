/*
 * Maps the scheduled-task tables into a fresh schema from one annotated class and three hbm XML
 * files, and registers the factory with HibernateUtil. Two tests go through the static
 * ScheduledTasksTableDAO and ScheduledTasksMethods. No transaction is rolled back, so rows stay
 * for the class's lifetime. Each test reads back only its own task by id.
 */
package com.talrarex.database.scheduledTasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.talrarex.database.TestSchema;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;

import java.util.Date;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scheduled tasks through their hbm mappings in the program's PostgreSQL (a schema of their own):
 * the legacy DAO stores a task, the start-up reset clears its run lock, and a parameter added
 * through the task is stored with it.
 */
public class ScheduledTasksMappingDBTest {

	private static final String SCHEMA = "test_scheduled_tasks";
	private static SessionFactory sessionFactory;

	@BeforeClass
	public static void connect() throws Exception {
		TestSchema.create(SCHEMA);
		// The hbm resources are loaded from the classpath alongside the annotated category class.
		Configuration cfg = TestSchema.configuration(SCHEMA, "create", ScheduledTaskCategory.class)
				.addResource("hbm/ScheduledTasksTable.hbm.xml")
				.addResource("hbm/ScheduledTasksParametersTable.hbm.xml")
				.addResource("hbm/ScheduledTaskHistory.hbm.xml");
		// TestSchema.sessionFactory also initialises HibernateUtil with this factory.
		sessionFactory = TestSchema.sessionFactory(cfg);
	}

	@AfterClass
	public static void drop() throws Exception {
		// The schema is dropped only when the factory was built.
		if (sessionFactory != null) {
			sessionFactory.close();
			TestSchema.drop(SCHEMA);
		}
	}

	@Test
	public void startUpResetClearsTheRunLockOfAStoredTask() {
		ScheduledTasksTable task = new ScheduledTasksTable("cleanup", "d", true, "x.Cleanup", "run", new Date(),
				new Date(), null, 60000L);
		// The lock is set before saving, so the stored value starts true, as the next assertion
		// confirms.
		task.setIs_processing(true);
		ScheduledTasksTableDAO.save(task);
		assertEquals(Boolean.TRUE, ScheduledTasksTableDAO.get(task.getId()).getIs_processing());

		// After the reset, reading the task again shows is_processing false while its other
		// columns, such as class_name, are unchanged.
		ScheduledTasksTableDAO.resetProcessing();

		ScheduledTasksTable read = ScheduledTasksTableDAO.get(task.getId());
		assertFalse(read.getIs_processing());
		assertEquals("x.Cleanup", read.getClass_name());
	}

	@Test
	public void parameterAddedThroughTheTaskIsStoredWithIt() {
		// addScheduledTask returns the new task's id, which the parameter is attached to.
		long id = ScheduledTasksMethods.addScheduledTask("report", "d", true, "x.Report", "run", new Date(),
				new Date(), null, 60000L);
		ScheduledTasksMethods.addScheduledTaskParameter(id, String.class, "a.pdf", 0);

		// The task is read together with its parameter list; one parameter with value "a.pdf" is
		// expected.
		ScheduledTasksTable read = ScheduledTasksTableDAO.getWithParameters(id);
		assertEquals(1, read.getScheduled_tasks_parameters().size());
		assertEquals("a.pdf", read.getScheduled_tasks_parameters().get(0).getParameter_value());
	}
}
