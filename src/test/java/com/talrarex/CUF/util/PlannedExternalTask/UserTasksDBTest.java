/*
 * All cases share one database schema, one set of installed beans and one workflow engine, all set
 * up once in setUp. setUp creates the pm_domains table with a single domain and builds a small
 * object graph of units and positions, served by proxy finders. It then configures the engine and
 * creates an administrator, a domain user and a local user, all in one group. Tasks run through
 * TaskRunner.run, which fails the test when the task status is not a success. tearDown resets the
 * engine, closes the beans and drops the schema.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.postgresql.ds.PGSimpleDataSource;

import com.talrarex.database.TestSchema;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.TestBeans;

import jxl.Sheet;
import jxl.Workbook;

/**
 * The 006 user tasks on the engine's users, run as the scheduled-task runner starts them. The task that clears the engine passwords of domain users, run as the scheduled-task runner starts it:
 * users whose login is "domain/login" with a domain of pm_domains get an empty password, the others keep theirs, also
 * a local user whose login merely holds a domain's name; the
 * users' export writes a row for each user but the administrator, with the user's groups, positions, roles and units.
 */
public class UserTasksDBTest {

	/**
	 * The same name is used to create the schema, bind the data source, build the JDBC URL and
	 * drop the schema.
	 */
	private static final String SCHEMA = "test_domain_users";
	/**
	 * Kept static so that tearDown can close what setUp installed. It stays null if setUp failed
	 * before installing anything, which is why tearDown checks it.
	 */
	private static TestBeans beans;
	private static UserGroupAdministration uga;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Exception {
		TestSchema.create(SCHEMA);
		PGSimpleDataSource ds = TestSchema.bindDataSource(SCHEMA);
		try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
				Statement s = c.createStatement()) {
			// The table holds a single domain row, FIRMA. Only logins that use this domain count
			// as domain users.
			s.execute("create table pm_domains (id bigserial primary key, domainname varchar(255))");
			s.execute("insert into pm_domains (domainname) values ('FIRMA')");
		}
		// The board has id 1 and the director position id 10, because the finders below answer
		// only for those ids. That is how the export reaches the higher unit and the higher
		// position.
		OrganizationalUnit board = new OrganizationalUnit("Zarzad", "ZAR");
		board.setId(1L);
		Position director = new Position("Prezes", "PREZ");
		director.setId(10L);
		OrganizationalUnit legal = new OrganizationalUnit("Dzial prawny", "DP");
		legal.setId(2L);
		// The legal unit sits under the board and has the director as its director position. The
		// lawyer position reports to the director and belongs to the legal unit. These links give
		// the expected codes ZAR and PREZ in the export.
		legal.setHigherOrganizationalUnit(board);
		legal.setDirectorPosition(director);
		Position lawyer = new Position("Radca", "RAD");
		lawyer.setId(11L);
		lawyer.setHigherPosition(director);
		lawyer.setOrganizationalUnit(legal);
		User jan = new User("FIRMA/jkowalski");
		// The groups on this User object are what fill the export's groups column. Groups held by
		// the engine do not fill it.
		jan.setGroups(new HashSet<UserGroup>(Arrays.asList(new UserGroup("pracownicy"))));
		// userService returns this user only for this user's own login, and null for every other
		// login. positionFinder answers get(10) with the director; any other call gives the lawyer
		// position for the domain login and an empty list otherwise. The unit finder answers only
		// id 1. The role finder gives one role, and only to the domain login.
		beans = TestBeans.install(TaskRunner.runnerBeans("dataSource", ds,
				"userService", proxy(UserService.class, (m, a) -> "getUser".equals(m) && jan.getUserName().equals(a[0]) ? jan : null),
				"positionFinder", proxy(PositionFinder.class, (m, a) -> "get".equals(m) ? (Long.valueOf(10).equals(a[0]) ? director : null)
						: "FIRMA/jkowalski".equals(a[0]) ? Arrays.asList(lawyer) : Collections.emptyList()),
				"organizationalUnitFinder", proxy(OrganizationalUnitFinder.class, (m, a) -> Long.valueOf(1).equals(a[0]) ? board : null),
				"roleFinder", proxy(RoleFinder.class, (m, a) -> "FIRMA/jkowalski".equals(a[0])
						? Arrays.asList(new Role("umowy", "proces_umow", "prawnik")) : Collections.emptyList())));
		Properties p = new Properties();
		// The engine is configured before getInstance is called. tearDown reconfigures it with
		// empty properties.
		p.setProperty("DEFAULT_ADMINISTRATOR_USERNAME", "\"admin\"");
		Shark.configure(p);
		uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		uga.createGroup("pracownicy", "");
		// The administrator exists so the export can be checked to leave it out. Three engine
		// users then give a header plus two rows.
		uga.createUser("pracownicy", "admin", "admin", "Admin", "Admin", "admin@example.com");
		uga.createUser("pracownicy", "FIRMA/jkowalski", "tajne1", "Jan", "Kowalski", "jan@example.com");
		uga.createUser("pracownicy", "anowak", "tajne2", "Anna", "Nowak", "anna@example.com");
	}

	interface Answer {
		Object answer(String method, Object[] args);
	}

	/**
	 * Each call is passed to the Answer by method name. Null arguments, as in a call with no
	 * parameters, become an empty array.
	 */
	private static <T> T proxy(Class<T> type, Answer answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, method, args) -> answer.answer(method.getName(), args == null ? new Object[0] : args)));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		Shark.configure(new Properties());
		if (beans != null) {
			beans.close();
		}
		TestSchema.drop(SCHEMA);
	}

	@Test
	public void domainUsersGetAnEmptyPasswordAndOthersKeepTheirs() throws Exception {
		// The task takes no parameters, so TaskRunner passes an empty type array.
		TaskRunner.run(EmptyPassForDomainUsers.class, "SetEmptyPasswordForDomainUsers");
		// The domain user now validates only with an empty password.
		assertTrue(uga.validateUser("FIRMA/jkowalski", ""));
		assertFalse(uga.validateUser("FIRMA/jkowalski", "tajne1"));
		assertTrue(uga.validateUser("anowak", "tajne2"));
	}

	@Test
	public void aLocalUserWhoseLoginHoldsTheDomainNameKeepsThePassword() throws Exception {
		// This login starts with the domain name but uses "." where a domain login has "/", so it
		// is not in the form domain/login.
		uga.createUser("pracownicy", "FIRMA.serwis", "tajne3", "Serwis", "Firmy", "serwis@example.com");
		// The user is removed in finally, even if an assertion fails, so the export's row count
		// stays at three whatever order the cases run in.
		try {
			TaskRunner.run(EmptyPassForDomainUsers.class, "SetEmptyPasswordForDomainUsers");
			assertTrue(uga.validateUser("FIRMA.serwis", "tajne3"));
		} finally {
			uga.removeUser("FIRMA.serwis"); // not one of the exported users
		}
	}

	@Test
	public void usersAreExportedWithTheirStructureButNotTheAdministrator() throws Exception {
		File xls = new File(dir.getRoot(), "users.xls");
		TaskRunner.run(ExportUsers.class, "ExportUsersToXLS", xls.getPath());
		Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
		// The sheet holds one header row and two users; the administrator is not among them.
		assertEquals(3, sheet.getRows());
		// The order of user rows is not fixed. If the local user's login is in the first data row,
		// the domain user is in the second. Since 3 - row gives the other data row (1 to 2, 2 to
		// 1), the check at the end reads the local user's row.
		int row = "anowak".equals(sheet.getCell(2, 1).getContents()) ? 2 : 1;
		// Columns 7 to 14 trace the graph above. They are the position name and code, the higher
		// position's code, the role's three values joined by ":", the unit name and code, the
		// higher unit's code, and the unit director position's code.
		String[] expected = { "Jan", "Kowalski", "FIRMA/jkowalski", "", "jan@example.com", "", "pracownicy", "Radca", "RAD", "PREZ",
				"umowy:proces_umow:prawnik", "Dzial prawny", "DP", "ZAR", "PREZ" };
		for (int col = 0; col < expected.length; col++) {
			assertEquals("column " + col, expected[col], sheet.getCell(col, row).getContents());
		}
		// The local user's groups column is empty, although the engine has this user in the group,
		// because userService returns null for this login.
		assertEquals("", sheet.getCell(6, 3 - row).getContents());
	}
}
