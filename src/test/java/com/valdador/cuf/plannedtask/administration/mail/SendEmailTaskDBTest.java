/*
 * Runs the scheduled tasks that mail users their open tasks over a test database and the engine
 * configured for it. start adds two empty translation tables and installs beans; the mail service
 * proxy records each sent message in the static list sent. It also creates an engine group with
 * the users tester and szef. Each test starts a sample process through CufDb.startSample and runs
 * a mail task, as a MemoryTask with positional text arguments or through ScheduledTask.execute
 * with named values. It then waits for the mail by subject or content. sent is never cleared, so
 * each test finds its own mail by a distinct subject or body.
 */
package com.valdador.cuf.plannedtask.administration.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.CUF.CufDb;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.enhydra.shark.Shark;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scheduled tasks that mail users the tasks waiting for them (SendEmailTask, and the older CustomEmailSender), run
 * as the scheduler runs them, over the engine stand-in's tables in the program's database: the open tasks of the sample
 * process are mailed to their performer through the mail template.
 */
public class SendEmailTaskDBTest {

	private static final String SCHEMA = "test_send_email_task";
	private static SessionFactory sf;
	private static TestBeans beans;
	/**
	 * A CopyOnWriteArrayList, since mails may be added from the task's timer thread while a test
	 * iterates the list.
	 */
	private static final List<EmailMessage> sent = new CopyOnWriteArrayList<EmailMessage>();

	@BeforeClass
	public static void start() throws Exception {
		sf = CufDb.start(SCHEMA);
		java.util.Properties shark = com.talrarex.database.TestSchema.sharkProperties(SCHEMA);
		shark.setProperty("DEFAULT_ADMINISTRATOR_USERNAME", "admin");
		shark.setProperty("DEFAULT_ADMINISTRATOR_PASSWORD", "admin");
		Shark.configure(shark);
		// Both translation tables stay empty, so no translated process or activity names exist.
		try (Connection c = DataSourceFactory.getDataSource().getConnection(); Statement s = c.createStatement()) {
			s.execute("create table pm_process_translation (processid varchar(100), language varchar(10), name varchar(255))");
			s.execute("create table pm_activity_translation (packageid varchar(100), processdefid varchar(100), activitydefid varchar(100),"
					+ " language varchar(10), name varchar(255))");
		}
		beans = TestBeans.install("workflowComponentRegistry", new com.valdador.pwfl.workflow.component.WorkflowComponentRegistry(),
				"pluginClassLoaderRegistry", new com.valdador.pwfl.reflection.PluginClassLoaderRegistry(),
				"dataSource", DataSourceFactory.getDataSource(),
				"userSettingsService", proxy(UserSettingsService.class, (m, a) -> null),
				"emailService", proxy(EmailService.class, (m, a) -> m.getName().equals("send") && sent.add((EmailMessage) a[0]) ? null : null),
				"emailConfigurationService", proxy(EmailConfigurationService.class, (m, a) -> new EmailConfiguration()),
				"systemPropertiesHelper", new SystemPropertiesHelper(),
				"userService", proxy(UserService.class, (m, a) -> new User((String) a[0], "Tomasz", "Tester", null)),
				"positionFinder", proxy(com.valdador.pwfl.administration.structure.PositionFinder.class, (m, a) -> {
					// Only findByUserName("tester") returns a position, and that position's higher
					// position is held by szef; any other call returns an empty list.
					com.valdador.pwfl.administration.structure.Position chief = new com.valdador.pwfl.administration.structure.Position("Kierownik", "KIER");
					chief.setUser(new User("szef"));
					com.valdador.pwfl.administration.structure.Position position = new com.valdador.pwfl.administration.structure.Position("Tester", "TEST");
					position.setHigherPosition(chief);
					return m.getName().equals("findByUserName") && "tester".equals(a[0]) ? java.util.Arrays.asList(position) : java.util.Collections.emptyList();
				}),
				"activityService", proxy(ActivityService.class, (m, a) -> {
					com.valdador.pwfl.workflow.activity.ActivityEntity activity = new com.valdador.pwfl.workflow.activity.ActivityEntity();
					activity.setResourceId("tester");
					return activity;
				}));
		Shark.getInstance().getAdminInterface().getUserGroupAdministration().createGroup("Testerzy", "QA");
		Shark.getInstance().getAdminInterface().getUserGroupAdministration().createUser("Testerzy", "tester", "", "Tomasz", "Tester",
				"tester@example.com");
		Shark.getInstance().getAdminInterface().getUserGroupAdministration().createUser("Testerzy", "szef", "", "Stefan", "Szef",
				"szef@example.com");
	}

	interface Answer {
		Object answer(java.lang.reflect.Method m, Object[] args);
	}

	/**
	 * Calls to methods declared by Object are answered with null without reaching answer.
	 */
	private static Object proxy(Class<?> type, Answer answer) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> m.getDeclaringClass() == Object.class ? null : answer.answer(m, a));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (beans != null) {
			beans.close();
		}
		CufDb.stop(SCHEMA, sf);
	}

	/** The mail of that subject, once the task's timer has sent it (within 20 s). */
	private static EmailMessage mailWithSubject(String subject) throws InterruptedException {
		// Scans the whole list each round and returns the first mail with that subject.
		for (int i = 0; i < 200; i++) {
			for (EmailMessage mail : sent) {
				if (subject.equals(mail.getSubject())) {
					return mail;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no mail " + subject + " in " + sent.size());
	}

	@Test
	public void customEmailSenderMailsTheOpenTasksOfTheProcessToTheirPerformer() throws Exception {
		// No extra process variables.
		CufDb.startSample(null);
		File template = File.createTempFile("przypomnienie", ".html");
		Files.write(template.toPath(), "Czeka zadanie @activityid@".getBytes("UTF-8"));
		// Eight String types, one for each of the eight positional values passed to
		// sendNewTaskEmail.
		Class<?>[] types = new Class<?>[8];
		java.util.Arrays.fill(types, String.class);
		com.talrarex.util.scheduledTasks.MemoryTask task = new com.talrarex.util.scheduledTasks.MemoryTask("mail",
				com.talrarex.CUF.util.PlannedExternalTask.CustomEmailSender.class, "sendNewTaskEmail", types,
				new Object[] { "sample_process", "*", "FALSE", "TRUE", "FALSE", "Przypomnienie", template.getPath(), "FALSE" });
		task.start();
		// Success only shows the task started without error; the mail may come later, so it is
		// awaited below.
		assertTrue(String.valueOf(task.getStatus().getError()), task.getStatus().isSuccess());
		EmailMessage mail = mailWithSubject("Przypomnienie");
		assertEquals("tester@example.com", mail.getRecipients().get(0));
		// The activity id has the form digits_digits_sample_sample_process_review; trailing
		// whitespace is allowed.
		assertTrue(mail.getContent(), mail.getContent().matches("Czeka zadanie \\d+_\\d+_sample_sample_process_review\\s*"));
	}

	@Test
	public void customEmailSenderPutsAVariableWithADollarIntoTheMail() throws Exception {
		// A "$" marks a group reference in Java regex replacement text, so this checks that the
		// value reaches the mail literally.
		CufDb.startSample(java.util.Collections.singletonMap("comment", "Cena 5$"));
		File template = File.createTempFile("uwagi", ".html");
		Files.write(template.toPath(), "Uwagi: @comment@".getBytes("UTF-8"));
		Class<?>[] types = new Class<?>[8];
		java.util.Arrays.fill(types, String.class);
		new com.talrarex.util.scheduledTasks.MemoryTask("mail", com.talrarex.CUF.util.PlannedExternalTask.CustomEmailSender.class, "sendNewTaskEmail",
				types, new Object[] { "sample_process", "*", "FALSE", "TRUE", "FALSE", "Uwagi", template.getPath(), "FALSE" }).start();
		// Waits up to 20 s for a body starting with the value, matched by content rather than
		// subject.
		for (int i = 0; i < 200 && sent.stream().noneMatch(m -> m.getContent().startsWith("Uwagi: Cena 5$")); i++) {
			Thread.sleep(100);
		}
		assertTrue(sent.stream().anyMatch(m -> m.getContent().startsWith("Uwagi: Cena 5$")));
	}

	/** Recipient type PERFORMER with the superior flag: the mail goes to the performer's superior. */
	@Test
	public void customEmailSenderMailsTheSuperiorOfThePerformerWhenAskedTo() throws Exception {
		CufDb.startSample(null);
		File template = File.createTempFile("przelozony", ".html");
		Files.write(template.toPath(), "Czeka zadanie @activityid@".getBytes("UTF-8"));
		// This variant takes ten values, with recipient type PERFORMER and the superior flag in
		// the third and fourth places.
		Class<?>[] types = new Class<?>[10];
		java.util.Arrays.fill(types, String.class);
		new com.talrarex.util.scheduledTasks.MemoryTask("mail", com.talrarex.CUF.util.PlannedExternalTask.CustomEmailSender.class, "sendNewTaskEmail",
				types, new Object[] { "sample_process", "*", "PERFORMER", "TRUE", "", "FALSE", "FALSE", "Do przelozonego", template.getPath(), "FALSE" }).start();
		// The performer tester holds a position whose higher position belongs to szef, so szef's
		// engine address is the recipient.
		assertEquals("szef@example.com", mailWithSubject("Do przelozonego").getRecipients().get(0));
	}

	/** The component's run as the scheduler makes it: each stored text read as its parameter's type (a flag, a list). */
	@Test
	public void theOpenTasksOfTheProcessAreMailedToTheirPerformer() throws Exception {
		CufDb.startSample(null);
		File template = File.createTempFile("nowe-zadanie", ".html");
		Files.write(template.toPath(), "Zadanie @activityid@ procesu @processtype@ czeka na @taskUsers@".getBytes("UTF-8"));
		// Named values, unlike the positional MemoryTask arguments; only_own_task is given as the
		// text "true".
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("process_def_id", "sample_process");
		values.put("task_names", "*");
		values.put("only_own_task", "true");
		values.put("subject", "Nowe zadanie");
		values.put("email_template", template.getPath());
		new ScheduledTask(SendEmailTask.class).execute(values);
		EmailMessage mail = mailWithSubject("Nowe zadanie");
		assertEquals("tester@example.com", mail.getRecipients().get(0));
		assertEquals("Nowe zadanie", mail.getSubject());
		// @processtype@ becomes the process definition id, and @taskUsers@ becomes the name Tomasz
		// Tester from the user service proxy.
		assertTrue(mail.getContent(), mail.getContent().matches("Zadanie \\d+_\\d+_sample_sample_process_review procesu sample_process czeka na Tomasz Tester\\s*"));
	}
}
