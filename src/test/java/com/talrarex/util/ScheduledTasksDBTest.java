/*
 * Runs scheduled tasks through MemoryTask against one schema shared by all three tests. The schema
 * maps ActivityTranslationTable and Notification, uses idle proxies for the user services, and
 * installs a userSettingsService proxy that answers "off" only to getSetting for one user's
 * NOTIFICATIONS setting, and null to every other call. Two tests run their tasks synchronously
 * through run(). The cancellation test starts its task on a separate thread and coordinates with
 * it through a static latch.
 */
package com.talrarex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.ActivityTranslationTable;
import com.talrarex.database.notifications.Notification;
import com.talrarex.util.locale.ActivityLocale;
import com.talrarex.util.notifications.NotificationManager;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.MemoryTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Scheduled tasks of part 002 run by the program's task runner (a task kept in memory, started at once). */
public class ScheduledTasksDBTest {

	private static ProgramDb db;

	@BeforeClass
	public static void start() throws Exception {
		db = ProgramDb.start("scheduled_tasks_db_test", new Class<?>[] { ActivityTranslationTable.class, Notification.class },
				new String[0], new String[0],
				"userService", ProgramDb.idle(UserService.class), "userFinder", ProgramDb.idle(UserFinder.class),
				"positionFinder", ProgramDb.idle(PositionFinder.class),
				"workflowComponentRegistry", new com.valdador.pwfl.workflow.component.WorkflowComponentRegistry(),
				"pluginClassLoaderRegistry", new com.valdador.pwfl.reflection.PluginClassLoaderRegistry(),
				"userSettingsService", java.lang.reflect.Proxy.newProxyInstance(UserSettingsService.class.getClassLoader(),
						new Class<?>[] { UserSettingsService.class }, (proxy, method, args) -> method.getName().equals("getSetting")
								&& "ola".equals(args[0]) && args[1] == UserSettingsService.UserSetting.NOTIFICATIONS ? "off" : null));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	/** An advanced task that may not be cancelled; it runs until it is released. */
	public static class Uncancelable extends AbstractAdvancedTask {
		/**
		 * The field is static because MemoryTask receives only the class, so the test cannot reach
		 * the instance the runner creates. With a count of 1, work() blocks until the test calls
		 * countDown.
		 */
		static final CountDownLatch release = new CountDownLatch(1);

		/**
		 * cancelable = false is the flag under test.
		 */
		@AdvancedTask(name = "uncancelable", cancelable = false)
		public void work() throws InterruptedException {
			release.await();
		}

		/**
		 * The value is non-null, and the test's polling loop waits for exactly that to know the
		 * task is running.
		 */
		@Override
		public Double getProgress() {
			return 0.5;
		}
	}

	@Test
	public void aTaskThatIsNotCancelableRunsOnWhenCancelled() throws Exception {
		MemoryTask task = new MemoryTask("work", Uncancelable.class, "work", new Class<?>[0], new Object[0]);
		// start() blocks until work() returns, so it runs on its own thread while the test tries
		// to cancel it.
		Thread runner = new Thread(task::start);
		runner.start();
		// The loop polls every 10 ms for up to 1000 rounds, which is about 10 s, until the task
		// reports progress.
		for (int i = 0; task.getProgress() == null && i < 1000; i++) {
			Thread.sleep(10);
		}
		// The cancel is refused while the task is still blocked on the latch.
		assertFalse(task.cancel());
		Uncancelable.release.countDown();
		// The latch is released first, so the thread can end; the join gives up after 10 s instead
		// of hanging the build.
		runner.join(10000);
		assertTrue(String.valueOf(task.getStatus().getError()), task.getStatus().isSuccess());
	}

	/**
	 * This helper runs the task on the calling thread and fails the test with the task's error
	 * unless it succeeded. It returns what the task method returned.
	 */
	private static Object run(Class<?> type, String method, Class<?>[] types, Object... args) {
		MemoryTask task = new MemoryTask(method, type, method, types, args);
		task.start();
		assertTrue(String.valueOf(task.getStatus().getError()), task.getStatus().isSuccess());
		return task.getStatus().getResult();
	}

	@Test
	public void activityTranslationsAreMadeForEachActivityAndLanguageAndStaleOnesCleared() {
		// The row names an activity that the test expects the task to delete.
		db.save(new ActivityTranslationTable("sample", "sample_process", "gone", "pl", "Stare", ""));
		run(ActivityLocale.class, "updateActivityLocale", new Class<?>[] { boolean.class }, true);
		List<String> review = new ArrayList<String>();
		for (ActivityTranslationTable t : db.all(ActivityTranslationTable.class)) {
			assertTrue("stale row kept: " + t.getActivityDefId(), !"gone".equals(t.getActivityDefId()));
			if ("review".equals(t.getActivityDefId())) {
				review.add(t.getLanguage());
			}
		}
		// The rows come back in no fixed order, so they are sorted before being compared with the
		// list of languages.
		Collections.sort(review);
		assertEquals(java.util.Arrays.asList("en", "pl"), review);
	}

	@Test
	public void aNotificationTaskNotifiesTheUserUnlessHeTurnedThemOffAndTheClearingTasksRemoveThem() {
		Class<?>[] addTypes = { String.class, String.class, String.class, String.class, String.class };
		// The last argument is "false" here and "true" in the next call, which is the only call
		// that yields a row whose failure flag is set.
		run(NotificationManager.class, "add", addTypes, "system", "anna", "user", "Backup done", "false");
		run(NotificationManager.class, "add", addTypes, "system", "anna", "user", "Backup failed", "true");
		run(NotificationManager.class, "add", addTypes, "system", "jan", "user", "Hello", "false");
		// The settings proxy turns this user's notifications off, so only three of the four
		// additions are stored.
		run(NotificationManager.class, "add", addTypes, "system", "ola", "user", "Nobody reads this", "false");
		List<Notification> all = db.all(Notification.class);
		assertEquals(3, all.size());
		int failures = 0;
		for (Notification n : all) {
			failures += Boolean.TRUE.equals(n.getFailure()) ? 1 : 0;
		}
		assertEquals(1, failures);

		// Passing 0 removes both of that user's notifications. The second call, with 5, finds
		// nothing left and must not fail.
		run(NotificationManager.class, "clearUserNotifications", new Class<?>[] { String.class, int.class }, "anna", 0);
		run(NotificationManager.class, "clearUserNotifications", new Class<?>[] { String.class, int.class }, "anna", 5); // none left to keep
		all = db.all(Notification.class);
		assertEquals(1, all.size());
		assertEquals("jan", all.get(0).getReceiver());

		// With -1 days, the one remaining notification counts as old enough to be removed.
		run(NotificationManager.class, "clearNotificationsByDays", new Class<?>[] { int.class }, -1);
		assertTrue(db.all(Notification.class).isEmpty());
	}
}
