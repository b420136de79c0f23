/*
 * Sets up a schema with the engine's tables, where anowak, jnowicki and pwrona are in "staff" and
 * anowak is also in "accounting". Plain SQL then marks jnowicki inactive. The tests drive
 * SearchUserAction and DeleteGroupFromUserAction with mock requests logged in as "admin". They
 * check the forward name, the request attributes the actions fill, and the engine's group
 * membership. The static db is opened once for the class and closed after its last test.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.TestSchema;
import com.talrarex.struts.form.SearchUserForm;
import com.talrarex.util.UserInfo;
import com.talrarex.util.ProgramDb;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Searching the engine's users (SearchUser.do) and taking a user out of a group (DeleteGroupFromUser.do). */
public class UserAdministrationActionsDBTest {

	private static final String SCHEMA = "user_administration_test";
	private static ProgramDb db;

	@BeforeClass
	public static void start() throws Exception {
		// The userService proxy answers getUser with a User built from the requested id and
		// returns null for every other method, so any id the actions look up resolves without a
		// real user store.
		db = ProgramDb.start(SCHEMA, new Class<?>[0], new String[] { "hbm/Right.hbm.xml" },
				new String[] { "src/main/resources/sql/10-shark.sql" }, "userSettingsService", ProgramDb.idle(UserSettingsService.class),
				"positionFinder", ProgramDb.idle(com.valdador.pwfl.administration.structure.PositionFinder.class),
				"userService", java.lang.reflect.Proxy.newProxyInstance(UserService.class.getClassLoader(), new Class<?>[] { UserService.class },
						(proxy, method, args) -> method.getName().equals("getUser") ? new User((String) args[0], "", "", "") : null));
		// Shark must be configured with this schema's properties before getInstance below, or the
		// groups and users would go elsewhere.
		Shark.configure(TestSchema.sharkProperties(SCHEMA));
		com.valdador.pwfl.database.NativeSqlUtils.setDialect(new org.hibernate.dialect.PostgreSQLDialect());
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		uga.createGroup("staff", "Staff");
		uga.createGroup("accounting", "Accounting");
		uga.createUser("staff", "anowak", "x", "Anna", "Nowak", "anna@example.com");
		uga.createUser("staff", "jnowicki", "x", "Jan", "Nowicki", "jan@example.com");
		uga.createUser("staff", "pwrona", "x", "Piotr", "Wrona", "piotr@example.com");
		// Only anowak is in two groups, which is why the removal test expects exactly one group
		// left.
		uga.addUserToGroup("accounting", "anowak");
		try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
				Statement s = c.createStatement()) {
			// Deactivation is written straight into usertable, leaving jnowicki as the only
			// inactive user for the onlyInactive searches.
			s.executeUpdate("update usertable set active = false where userid = 'jnowicki'");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		// db stays null if start failed before assigning it.
		if (db != null) {
			db.close();
		}
	}

	@SuppressWarnings("unchecked")
	private static List<String> search(String lastName, boolean onlyInactive) throws Exception {
		SearchUserForm form = new SearchUserForm();
		form.setSearchUserLastName(lastName);
		form.setOnlyInactive(onlyInactive);
		MockHttpServletRequest request = ProgramDb.request("admin");
		assertEquals("showNewUsers", new SearchUserAction()
				.execute(ProgramDb.mapping("showNewUsers", "welcome"), form, request, new MockHttpServletResponse()).getName());
		List<String> names = new ArrayList<String>();
		for (UserInfo user : (List<UserInfo>) request.getAttribute("usersInfo")) {
			names.add(user.getM_sUserName());
		}
		return names;
	}

	@Test
	public void usersAreFoundByTheirLastNameWithWildcardIgnoringCaseAndByActivity() throws Exception {
		// "now*" matches Nowak and Nowicki, but with onlyInactive false the inactive jnowicki is
		// dropped, leaving only anowak.
		assertEquals(Arrays.asList("anowak"), search("now*", false));
		// Upper-case "NOW*" still matches both, and onlyInactive true keeps only jnowicki.
		assertEquals(Arrays.asList("jnowicki"), search("NOW*", true));
		// anowak is active, so the inactive-only search for "nowak" yields nothing.
		assertEquals(Arrays.asList(), search("nowak", true));
	}

	@Test
	public void aUserWithoutPrivateViewsIsTakenOutOfTheGroup() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("admin");
		request.setParameter("userId", "anowak");
		request.setParameter("groupId", "accounting");
		assertEquals("showNewGroupsForUser", new DeleteGroupFromUserAction()
				.execute(ProgramDb.mapping("showNewGroupsForUser", "disconnect"), null, request, new MockHttpServletResponse()).getName());
		List<?> groups = (List<?>) request.getAttribute("groupInfo");
		assertEquals(1, groups.size());
		assertEquals("staff", ((com.talrarex.util.GroupInfo) groups.get(0)).getM_sGroupName());
		// Checked in the engine itself, not just in the list the action displays.
		assertEquals(false, Shark.getInstance().getAdminInterface().getUserGroupAdministration().doesUserBelongToGroup("accounting", "anowak"));
	}
}
