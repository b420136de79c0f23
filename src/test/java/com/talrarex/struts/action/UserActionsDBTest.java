/*
 * Tests the user administration actions on a schema set up from the Right mapping and the engine's
 * SQL script, with the engine configured on the same schema. Positions and user details come from
 * dynamic proxies. These proxies log their `find` and `updateUser` calls into two static lists,
 * which are cleared before each test. Setup creates the groups staff and accounting and three
 * users: anowak is also in accounting, jnowicki is deactivated and pwrona has the password
 * "stare". The test that activates jnowicki deactivates him again, so the other tests see the same
 * active users whatever their order.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.TestSchema;
import com.talrarex.struts.form.SearchPositionForm;
import com.talrarex.struts.form.UserDataForm;
import com.talrarex.util.GroupInfo;
import com.talrarex.util.PositionInfo;
import com.talrarex.util.UserInfo;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.ProgramDb;
import com.talrarex.util.JobRunner;
import com.talrarex.util.WebPages;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The 002 user administration actions on the engine's users (usertable of a schema of their own): the users' list,
 * activating, editing and changing a user, the users' chooser, one's own data and password, the positions' search,
 * the system rights' list, and the scheduled change of a login.
 */
public class UserActionsDBTest {

	private static final String SCHEMA = "test_users";
	private static ProgramDb db;
	private static UserGroupAdministration uga;
	/**
	 * Users passed to `updateUser`, in call order.
	 */
	private static final List<User> updated = new ArrayList<>();
	/**
	 * Argument arrays of each position `find` call.
	 */
	private static final List<Object[]> positionSearches = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		// Positions 11 and 12, formatted on the pages as "symbol - name".
		Position lawyer = new Position("Radca", "RAD");
		lawyer.setId(11L);
		Position clerk = new Position("Referent", "REF");
		clerk.setId(12L);
		db = ProgramDb.start(SCHEMA, new Class<?>[0], new String[] { "hbm/Right.hbm.xml" },
				new String[] { "src/main/resources/sql/10-shark.sql" }, JobRunner.runnerBeans("userSettingsService", ProgramDb.idle(UserSettingsService.class),
				"structureService", ProgramDb.idle(com.valdador.pwfl.administration.structure.StructureService.class),
				"positionFinder", JobRunner.proxy(PositionFinder.class, (m, a) -> {
					if (m.equals("find")) {
						positionSearches.add(a);
						// Every search reports 7 results but returns only one row, so the page
						// count and the row count can be told apart.
						return new CountedResult<Position>(7, Arrays.asList(lawyer));
					}
					// Any other finder call is answered by its first argument: both positions for
					// anowak, none for anyone else.
					return "anowak".equals(a[0]) ? Arrays.asList(lawyer, clerk) : Collections.emptyList();
				}),
				"userService", JobRunner.proxy(UserService.class, (m, a) -> {
					switch (m) {
					case "getUser":
						User u = new User((String) a[0], "", "", "");
						// Only anowak has a number ("N-7"); the names and email of the returned
						// user are empty.
						u.setNumber("anowak".equals(a[0]) ? "N-7" : null);
						return u;
					case "activateUser":
						// Activation is written straight to usertable so that the list read
						// afterwards shows the user. The login is concatenated into the statement.
						sql("update usertable set active = true where userid = '" + a[0] + "'");
						return null;
					case "updateUser":
						updated.add((User) a[0]);
						return null;
					default:
						return null;
					}
				})));
		// The engine reads and writes the same schema that the `sql` helper changes.
		Shark.configure(TestSchema.sharkProperties(SCHEMA));
		com.valdador.pwfl.database.NativeSqlUtils.setDialect(new org.hibernate.dialect.PostgreSQLDialect());
		uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		uga.createGroup("staff", "Staff");
		uga.createGroup("accounting", "Accounting");
		// All three users start in staff. pwrona's password "stare" is the old password in the
		// password test.
		uga.createUser("staff", "anowak", "x", "Anna", "Nowak", "anna@example.com");
		uga.createUser("staff", "jnowicki", "x", "Jan", "Nowicki", "jan@example.com");
		uga.createUser("staff", "pwrona", "stare", "Piotr", "Wrona", "piotr@example.com");
		uga.addUserToGroup("accounting", "anowak");
		// Deactivated after creation, so the users list and the chooser leave jnowicki out.
		sql("update usertable set active = false where userid = 'jnowicki'");
	}

	@AfterClass
	public static void stop() throws Exception {
		Shark.configure(new java.util.Properties());
		if (db != null) {
			db.close();
		}
	}

	@Before
	public void clear() {
		updated.clear();
		positionSearches.clear();
	}

	/**
	 * Opens a new JDBC connection per statement. For a query it returns the first column of the
	 * first row, or null if there is none, and null for an update. Any failure is rethrown
	 * unchecked.
	 */
	static Object sql(String statement) {
		try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
				Statement s = c.createStatement()) {
			if (s.execute(statement)) {
				ResultSet rs = s.getResultSet();
				return rs.next() ? rs.getObject(1) : null;
			}
			return null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<UserInfo> users(MockHttpServletRequest request) {
		return (List<UserInfo>) request.getAttribute("usersInfo");
	}

	private static String names(List<UserInfo> users) {
		StringBuilder s = new StringBuilder();
		for (UserInfo u : users) {
			s.append(u.getM_sUserName()).append(' ');
		}
		// Logins joined by single spaces; trimming drops the trailing one.
		return s.toString().trim();
	}

	@Test
	public void theUsersListShowsActiveUsersWithTheirGroupsNumberAndPositionsSortedByLogin() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("admin");
		assertEquals("showUsers", new UsersAdminAction()
				.execute(ProgramDb.mapping("showUsers", "disconnect"), null, request, new MockHttpServletResponse()).getName());
		List<UserInfo> users = users(request);
		// Only active users, sorted by login, so jnowicki is missing.
		assertEquals("admin anowak pwrona", names(users));
		// Both are stored as text. The maximum is the count of listed users (3), and 20 is the
		// page size.
		assertEquals("3", request.getAttribute("iMaxPageSize"));
		assertEquals("20", request.getAttribute("iPageSize"));
		// Index 1 is anowak in login order.
		UserInfo anna = users.get(1);
		assertEquals("staff, accounting", anna.getM_sUserGroups());
		assertEquals("N-7", anna.getM_sUserNumber());
		// Each position appears as "symbol - name", joined by ", ".
		assertEquals("RAD - Radca, REF - Referent", anna.getM_sUserPosition());
	}

	@Test
	public void anInactiveUserIsActivatedAndTheListShowsHim() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("admin");
		request.setParameter("userId", "jnowicki");
		assertEquals("showNewUsers", new ActivateUserAction()
				.execute(ProgramDb.mapping("showNewUsers"), null, request, new MockHttpServletResponse()).getName());
		assertEquals("success", request.getAttribute("messageType"));
		assertTrue(((String) request.getAttribute("activateMessage")).contains("jnowicki"));
		// The list returned after activation already includes jnowicki.
		assertTrue(names(users(request)).contains("jnowicki"));
		// Restores the deactivated state so that other tests still see three active users.
		sql("update usertable set active = false where userid = 'jnowicki'");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void editingAUserFillsTheFormFromTheEngineWithHisPositionsAndGroups() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("admin");
		request.setParameter("userId", "anowak");
		UserDataForm form = new UserDataForm();
		assertEquals("showEditUser", new EditUserAction()
				.execute(ProgramDb.mapping("showEditUser", "disconnect"), form, request, new MockHttpServletResponse()).getName());
		assertEquals("Anna", form.getUserFirstName());
		assertEquals("Nowak", form.getUserLastName());
		assertEquals("anna@example.com", form.getUserEmail());
		assertEquals("N-7", form.getUserNumber());
		List<PositionInfo> positions = (List<PositionInfo>) request.getAttribute("positionInfo");
		// Index 1 is the second position from the finder, id 12.
		assertEquals("12", positions.get(1).getM_sPositionId());
		assertEquals("REF - Referent", positions.get(1).getM_sPositionName());
		List<String> groups = new ArrayList<>();
		for (GroupInfo g : (List<GroupInfo>) request.getAttribute("groupInfo")) {
			groups.add(g.getM_sGroupName());
		}
		// Sorted so that the comparison does not depend on the order in which the engine returns
		// groups.
		Collections.sort(groups);
		assertEquals(Arrays.asList("accounting", "staff"), groups);
	}

	@Test
	public void changingAUserStoresHisDataAndShowsTheList() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("admin");
		request.setParameter("userName", "pwrona");
		request.setParameter("userFirstName", "Paweł");
		request.setParameter("userLastName", "Wrona-Nowak");
		request.setParameter("userEmail", "pawel@example.com");
		request.setParameter("userNumber", "N-9");
		// Goes through Struts with request parameters, so the form is filled by binding.
		assertEquals("/WEB-INF/views/list.jsp", ProgramDb.struts("/ChangeUser.do", request).getForwardedUrl());
		assertEquals("success", request.getAttribute("messageType"));
		assertEquals(Boolean.TRUE, request.getAttribute("auditSuccess"));
		// The first `updateUser` call carries the posted data.
		User user = updated.get(0);
		assertEquals("pwrona", user.getUserName());
		assertEquals("Paweł", user.getFirstName());
		assertEquals("pawel@example.com", user.getEmail());
		assertEquals("N-9", user.getNumber());
	}

	@Test
	public void theUserPagesShowTheUsersGroupsPositionsAndRights() throws Exception {
		try (WebPages pages = new WebPages()) {
			String users = pages.get("/UsersAdmin.do", "admin");
			assertTrue(users, users.contains("anowak: Anna Nowak, anna@example.com, N-7, staff, accounting, RAD - Radca, REF - Referent"));
			String edited = pages.get("/EditUser.do?userId=anowak", "admin");
			assertTrue(edited, edited.contains("anowak: Anna Nowak, anna@example.com, N-7") && edited.contains("12: REF - Referent"));
			String rights = pages.get("/AddingSystemRights.do", "admin");
			// The rights page is checked for a right name that appears in the rights list.
			assertTrue(rights, rights.contains("System.Archive.DocClasses"));
			String own = pages.get("/ShowUserInfo.do", "anowak");
			assertTrue(own, own.contains("Anna Nowak, anna@example.com"));
		}
	}

	@Test
	public void aChangeWithAWrongEmailStoresNothing() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("admin");
		UserDataForm form = new UserDataForm();
		form.setUserName("pwrona");
		form.setUserEmail("not an address");
		new ChangeUserAction().execute(ProgramDb.mapping("showUsers"), form, request, new MockHttpServletResponse());
		// An address without "@" is rejected, and `updateUser` is never called.
		assertEquals("error", request.getAttribute("messageType"));
		assertTrue(updated.isEmpty());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theUsersChooserFindsActiveUsersByPartOfTheLastNameForTheDestination() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("admin");
		// "ow" matches Nowak and Nowicki, but jnowicki is inactive, so only anowak is found.
		request.setParameter("searchUserLastName", "ow");
		request.setParameter("destination", "acceptor");
		assertEquals("showSearchedUser", new ShowGetsUsersAction()
				.execute(ProgramDb.mapping("showSearchedUser", "showSearchUser"), null, request, new MockHttpServletResponse()).getName());
		List<UserInfo> users = (List<UserInfo>) request.getAttribute("userList");
		assertEquals("anowak", names(users));
		// The destination parameter is copied into each found user's special value.
		assertEquals("acceptor", users.get(0).getM_sSpecialValue());
	}

	@Test
	public void aUserChangesHisOwnPasswordGivingTheOldOne() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("pwrona");
		// The "change" parameter makes the action save the form instead of only showing it.
		request.setParameter("change", "1");
		UserDataForm form = new UserDataForm();
		form.setUserFirstName("Piotr");
		form.setUserLastName("Wrona");
		form.setUserEmail("pw@example.com");
		form.setUserOldPassword("stare");
		form.setUserPassword("nowe");
		form.setUserConfPassword("nowe");
		assertEquals("showUserInfo", new ShowUserInfoAction()
				.execute(ProgramDb.mapping("showUserInfo", "welcome"), form, request, new MockHttpServletResponse()).getName());
		assertEquals("success", request.getAttribute("messageType"));
		// The engine now accepts the new password.
		assertTrue(uga.validateUser("pwrona", "nowe"));
		assertEquals("pw@example.com", form.getUserEmail());
		// The password field is emptied after saving.
		assertEquals("", form.getUserPassword());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void positionsAreSearchedWithWildcardsPagedAndSortedBySymbol() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("admin");
		// These are the displaytag table "group" parameters for page (2), order (1) and sort
		// column (2).
		request.setParameter(new org.displaytag.util.ParamEncoder("group").encodeParameterName("p"), "2");
		request.setParameter(new org.displaytag.util.ParamEncoder("group").encodeParameterName("o"), "1");
		request.setParameter(new org.displaytag.util.ParamEncoder("group").encodeParameterName("s"), "2");
		SearchPositionForm form = new SearchPositionForm();
		form.setSearchPositionName("Rad*");
		assertEquals("showNewPositions", new SearchPositionAction()
				.execute(ProgramDb.mapping("showNewPositions", "welcome"), form, request, new MockHttpServletResponse()).getName());
		Object[] args = positionSearches.get(0);
		// The "*" wildcard is passed to the finder as "%".
		assertEquals("Rad%", args[0]);
		// Page 2 with 20 rows per page gives offset (2-1)*20 = 20 and limit 20.
		assertEquals(20, args[4]);
		assertEquals(20, args[5]);
		// Sort column 2 maps to "symbol", and order 1 to descending.
		assertEquals("symbol", ((Sorter) args[6]).getProperty());
		assertEquals(SortDirection.DESC, ((Sorter) args[6]).getDirection());
		// The page count comes from the finder's total of 7, not from the one row returned.
		assertEquals("7", request.getAttribute("iMaxPageSize"));
		assertEquals(1, ((List<PositionInfo>) request.getAttribute("positionsInfo")).size());
	}

	@Test
	public void anExportOfThePositionsAsksForAllOfThemFromTheFirst() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("admin");
		request.setParameter(new org.displaytag.util.ParamEncoder("group").encodeParameterName("p"), "2");
		// With the export parameter, the last search starts at offset 0 and asks for 7 rows, the
		// reported total, even though page 2 is requested.
		request.setParameter(new org.displaytag.util.ParamEncoder("group").encodeParameterName("e"), "2");
		new SearchPositionAction().execute(ProgramDb.mapping("showNewPositions", "welcome"), new SearchPositionForm(), request,
				new MockHttpServletResponse());
		Object[] last = positionSearches.get(positionSearches.size() - 1);
		assertEquals(0, last[4]);
		assertEquals(7, last[5]);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theSystemRightsAreListedInTheirTree() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("admin");
		assertEquals("showAddingSystemRights", new AddingSystemRightsAction()
				.execute(ProgramDb.mapping("showAddingSystemRights"), null, request, new MockHttpServletResponse()).getName());
		List<com.talrarex.util.MainRightsTable> rights = (List<com.talrarex.util.MainRightsTable>) request.getAttribute("mainRights");
		// The list holds 14 rights. Entry 3 is System.Archive.DocClasses with CSS class "level3".
		assertEquals(14, rights.size());
		assertEquals("System.Archive.DocClasses", rights.get(3).getLevel());
		assertEquals("level3", rights.get(3).getLevelClass());
	}

	@Test
	public void aLoginIsNotChangedToOneThatExists() throws Exception {
		// Both calls return false: anowak to the existing login pwrona, and admin to "nowy".
		assertEquals(Boolean.FALSE, JobRunner.runTask(UsersManagement.class, "ChangeUserLogin", "anowak", "pwrona", "admin"));
		assertEquals(Boolean.FALSE, JobRunner.runTask(UsersManagement.class, "ChangeUserLogin", "admin", "nowy", "admin"));
		// `count(*)` comes back as a Long, and anowak's row is still there once.
		assertEquals(1L, sql("select count(*) from usertable where userid = 'anowak'"));
	}
}
