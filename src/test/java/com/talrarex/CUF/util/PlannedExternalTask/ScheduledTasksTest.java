/*
 * Runs planned tasks by reflection on a new instance of the task, with every service they call
 * replaced by a dynamic proxy that setUp registers before each test. The proxies are backed by the
 * test's fields: sent collects mailed messages, userSettings and settings hold the values the two
 * settings services read and write, and domain is handed out for one domain name. Shark is
 * configured with empty properties, so tests can create groups and users and tasks can list
 * processes. run is package-visible and SettingsTasksDBTest reuses it.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.CUF.util.extension.CUFTools;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.process.ProcessDataService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jxl.Sheet;
import jxl.Workbook;

import org.enhydra.shark.Shark;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Part 008's planned tasks that need no database, run as the scheduled-task runner runs them (a MemoryTask of the
 * task's class and method with its text parameters), with the engine stand-in's sample package loaded.
 */
public class ScheduledTasksTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TestBeans beans;
	/**
	 * The domain the domain service proxy hands out; the LDAP test configures it against its local
	 * directory.
	 */
	private final com.valdador.pwfl.administration.user.Domain domain = new com.valdador.pwfl.administration.user.Domain();
	private final List<EmailMessage> sent = new ArrayList<EmailMessage>();
	/** The users' settings, "user|key" to value, as UserSettingsService keeps them. */
	private final Map<String, String> userSettings = new HashMap<String, String>();
	/** The process settings, "procDefId|key" to value, as ProcessDataService keeps them. */
	private final Map<String, String> settings = new HashMap<String, String>();

	@Before
	public void setUp() {
		Shark.configure(new Properties());
		// The domain proxy returns the domain only when the first argument equals the name the
		// LDAP test uses first; any other name gives null.
		beans = TestBeans.install("domainService", proxy(com.valdador.pwfl.administration.user.DomainService.class,
						args -> "firma.local".equals(args[0]) ? domain : null),
				"userSettingsService", proxy(com.valdador.pwfl.administration.user.UserSettingsService.class,
						args -> args.length == 2 && args[1] instanceof String ? userSettings.get(args[0] + "|" + args[1]) : null),
				"emailService", proxy(EmailService.class, args -> sent.add((EmailMessage) args[0])),
				"processDataService", proxy(ProcessDataService.class, args -> args.length == 3
						? settings.get(args[0] + "|" + args[2])
						: settings.put(args[0] + "|" + args[2], (String) args[3])));
	}

	@After
	public void tearDown() {
		beans.close();
	}

	/**
	 * Answer sees only the arguments, not the method, so a proxy gives the same kind of answer to
	 * all of its methods.
	 */
	interface Answer {
		Object answer(Object[] args);
	}

	/**
	 * Methods declared on Object return null without reaching the answer; every other call goes to
	 * the answer with its arguments.
	 */
	private static <T> T proxy(Class<T> type, Answer answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, method, args) -> method.getDeclaringClass() == Object.class ? null : answer.answer(args)));
	}

	/**
	 * Runs the task method with text parameters as the runner's AbstractTask does (the method of those parameter
	 * types on a new instance of the class); whether it ended without an exception.
	 */
	static boolean run(Class<?> taskClass, String method, String... params) {
		// Every parameter is typed String, so the method is found only if the task declares this
		// many String parameters.
		Class<?>[] types = new Class<?>[params.length];
		Arrays.fill(types, String.class);
		try {
			taskClass.getMethod(method, types).invoke(taskClass.getDeclaredConstructor().newInstance(), (Object[]) params);
			return true;
		} catch (java.lang.reflect.InvocationTargetException e) {
			return false;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void diskSpaceNotificationMailsWhenTheFreeSpaceIsBelowTheLimit() throws Exception {
		File template = folder.newFile("disk.html");
		// The first run uses a limit large enough that the free space is below it, and expects one
		// mail to both comma-separated recipients with the given subject.
		assertTrue(run(DiskSpaceNotification.class, "FreeDiskSpaceNotification", folder.getRoot().getPath(),
				String.valueOf(Long.MAX_VALUE / (1024 * 1024 * 2)), "ops@example.com,it@example.com", template.getPath(),
				"Disk"));
		assertEquals(1, sent.size());
		assertEquals(Arrays.asList("ops@example.com", "it@example.com"), sent.get(0).getRecipients());
		assertEquals("Disk", sent.get(0).getSubject());
		// a limit the disk is above: no mail; a path that is not there: no mail either
		run(DiskSpaceNotification.class, "FreeDiskSpaceNotification", folder.getRoot().getPath(), "1", "ops@example.com",
				template.getPath(), "Disk");
		// Neither of these two runs has its result checked; only the unchanged count of one mail
		// is.
		run(DiskSpaceNotification.class, "FreeDiskSpaceNotification", folder.getRoot().getPath() + "/none",
				String.valueOf(Long.MAX_VALUE / (1024 * 1024 * 2)), "ops@example.com", template.getPath(), "Disk");
		assertEquals(1, sent.size());
	}

	/**
	 * Exports the process settings and opens the first sheet; the export and import tests share
	 * it.
	 */
	private Sheet export(File xls) throws Exception {
		assertTrue(run(ExportProcessesSettings.class, "ExportProcessesSettingsToXLS", xls.getPath()));
		return Workbook.getWorkbook(xls).getSheet(0);
	}

	@Test
	public void exportProcessesSettingsWritesARowPerProcessWithItsSettings() throws Exception {
		// Keys are procDefId|key, as the processDataService proxy builds them.
		settings.put("sample_process|showMapPanel", "true");
		settings.put("sample_process|acceptTaskWithPassword", "false");
		Sheet sheet = export(new File(folder.getRoot(), "settings.xls"));
		String name = CUFTools.getProcessNameForProcDefId("sample_process");
		// The row is found by the process's display name, so the order of rows does not matter.
		int row = sheet.findCell(name).getRow();
		// Column 6 is headed Zakładka Mapa procesu and shows true as tak; cells are lower-cased
		// before comparing.
		assertEquals("Zakładka Mapa procesu", sheet.getCell(6, 0).getContents());
		assertEquals("tak", sheet.getCell(6, row).getContents().toLowerCase());
		assertEquals("nie", sheet.getCell(1, row).getContents().toLowerCase());
	}

	@Test
	public void importProcessesSettingsStoresTheSettingsOfTheSheet() throws Exception {
		settings.put("sample_process|showMapPanel", "true");
		settings.put("sample_process|showHistoryPanel", "false");
		File xls = new File(folder.getRoot(), "settings.xls");
		// The sheet comes from the export, and the settings are then cleared so that only the
		// import can restore them.
		export(xls);
		settings.clear();
		assertTrue(run(ImportProcessesSettings.class, "ImportProcessesSettingsFromXLS", xls.getPath()));
		assertEquals("true", settings.get("sample_process|showMapPanel"));
		assertEquals("false", settings.get("sample_process|showHistoryPanel"));
	}

	@Test
	public void exportDefaultViewsWritesEachUsersStartPageAndLook() throws Exception {
		// The user's settings are kept in userSettings under user|key.
		Shark.getInstance().getAdminInterface().getUserGroupAdministration().createGroup("Biuro", "office");
		Shark.getInstance().getAdminInterface().getUserGroupAdministration().createUser("Biuro", "olka", "", "Ola", "Ka", "o@example.com");
		userSettings.put("olka|language", "en");
		userSettings.put("olka|defaultView", "task");
		File xls = new File(folder.getRoot(), "views.xls");
		assertTrue(run(ExportDefaultViews.class, "ExportDefaultViewsToXLS", xls.getPath()));
		Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
		int row = sheet.findCell("olka").getRow();
		// Only language and start page were set; columns 2 and 3 hold the values the task writes
		// for unset settings, and column 4 holds its text for the task start page.
		assertEquals("en", sheet.getCell(1, row).getContents());
		assertEquals("talrarex", sheet.getCell(2, row).getContents());
		assertEquals("Domyślna", sheet.getCell(3, row).getContents());
		assertEquals("Skrzynka zadań", sheet.getCell(4, row).getContents());
	}

	@Test
	public void exportDefaultViewsLeavesNoFileWhenAUsersStartPageIsUnknown() throws Exception {
		Shark.getInstance().getAdminInterface().getUserGroupAdministration().createGroup("Biuro", "office");
		Shark.getInstance().getAdminInterface().getUserGroupAdministration().createUser("Biuro", "olka", "", "Ola", "Ka", "o@example.com");
		userSettings.put("olka|defaultView", "reports");
		File xls = new File(folder.getRoot(), "views.xls");
		// run returns true here: the task ends normally yet leaves no file.
		assertTrue(run(ExportDefaultViews.class, "ExportDefaultViewsToXLS", xls.getPath()));
		org.junit.Assert.assertFalse(xls.exists());
	}

	@Test
	public void importFromLdapFindsTheUsersAndStopsAtTheLicencesUserLimit() throws Exception {
		// Nine text parameters, the first being the domain name the domain proxy answers.
		String[] params = { "firma.local", "ou=Ludzie", "Domenowi", "true", "false", "false", "false", "admin", "" };
		try (com.talrarex.ldap.TestLdap ldap = new com.talrarex.ldap.TestLdap()) {
			ldap.configure(domain);
			// The task is called directly rather than through run, so the cause of the wrapped
			// exception can be checked.
			Class<?>[] types = new Class<?>[params.length];
			Arrays.fill(types, String.class);
			try {
				ImportFromLDAP.class.getMethod("importFromLDAP", types).invoke(new ImportFromLDAP(), (Object[]) params);
				org.junit.Assert.fail("no licence is loaded: the user-limit check cannot pass");
			} catch (java.lang.reflect.InvocationTargetException e) {
				// bound and searched; the licence's user-limit check stops the import before any user is added
				assertTrue(String.valueOf(e.getCause()), com.talrarex.ldap.TestLdap.thrownByUserLimitCheck(e.getCause()));
			}
			// No user from the directory exists in Shark after the stopped import.
			org.junit.Assert.assertFalse(Shark.getInstance().getAdminInterface().getUserGroupAdministration().doesUserExist("firma/jnowak"));
		}
		// With a domain the proxy does not know, the lookup gives null.
		params[0] = "inna.local";
		assertTrue("an unknown domain imports nothing", run(ImportFromLDAP.class, "importFromLDAP", params));
	}
}
