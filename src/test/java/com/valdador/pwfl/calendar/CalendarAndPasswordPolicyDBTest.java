/*
 * Runs the calendar share, resource group, password policy, password history, recovery code and
 * self-assign services on real Hibernate sessions, in a schema created once per class. The
 * services are built directly and their collaborators are wired by reflection in connect(); three
 * of them are also registered by bean name through TestBeans. Two users and two groups are
 * committed once and shared by every test. Each test runs inside a transaction that begin() opens
 * and rollback() discards, so the rows one test writes are not visible to the others.
 * HibernateUtil's earlier state is saved before the factory is built and put back in drop().
 */
package com.valdador.pwfl.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserFinderImpl;
import com.valdador.pwfl.administration.user.UserServiceImpl;
import com.valdador.pwfl.administration.user.internal.UserDaoImpl;
import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.domain.PasswordRecoveryCode;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordHistory;
import com.valdador.pwfl.administration.user.security.exception.PasswordAlreadyAssignedException;
import com.valdador.pwfl.administration.user.security.exception.SelfAssignPasswordLinkExpiredException;
import com.valdador.pwfl.administration.user.security.service.PasswordAssignToken;
import com.valdador.pwfl.administration.user.security.service.PasswordRecoveryService;
import com.valdador.pwfl.administration.user.security.service.SelfPasswordAssignService;
import com.valdador.pwfl.administration.user.security.service.UserPasswordHistoryService;
import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyResolverService;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.audit.formatter.PasswordProfileAssignedFormatter;
import com.valdador.pwfl.audit.formatter.UserCalendarFormatter;
import com.valdador.pwfl.calendar.process.ProcessCalendarShare;
import com.valdador.pwfl.calendar.resource.CalendarResource;
import com.valdador.pwfl.calendar.resource.CalendarResourceService;
import com.valdador.pwfl.calendar.resource.tree.CalendarResourceTreeNode;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupService;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShare;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareService;
import com.valdador.pwfl.calendar.user.UserCalendarShare;
import com.valdador.pwfl.calendar.user.internal.UserCalendarServiceImpl;
import com.valdador.pwfl.calendar.user.internal.UserCalendarShareServiceImpl;
import com.valdador.pwfl.util.TestBeans;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The rules of the calendar shares and of the password policy profiles, over the program's PostgreSQL in
 * a schema of their own: who sees a user calendar, who shares it, and which profile applies to a user.
 */
public class CalendarAndPasswordPolicyDBTest {

	/**
	 * Created in connect() before the configuration is built, and dropped in drop().
	 */
	private static final String SCHEMA = "test_calendar_password";

	/**
	 * Stays null when connect() fails before building it; drop() then skips both closing it and
	 * dropping the schema.
	 */
	private static SessionFactory sessionFactory;
	/** HibernateUtil's settings before this class, put back afterwards. */
	private static Object[] previous;
	/**
	 * Holds the services registered by name; closed in drop().
	 */
	private static TestBeans beans;
	/**
	 * One instance of each service per class, wired once in connect() through reflection instead
	 * of through constructors.
	 */
	private static final UserCalendarServiceImpl calendars = new UserCalendarServiceImpl();
	private static final UserCalendarShareServiceImpl shares = new UserCalendarShareServiceImpl();
	private static final CalendarResourceShareService resourceShares = new CalendarResourceShareService();
	private static final CalendarResourceGroupService resourceGroups = new CalendarResourceGroupService();
	private static final CalendarResourceService resources = new CalendarResourceService();
	private static final PasswordPolicyService policies = new PasswordPolicyService();
	private static final PasswordPolicyResolverService resolver = new PasswordPolicyResolverService();
	private static final UserPasswordHistoryService history = new UserPasswordHistoryService();
	private static final PasswordRecoveryService recovery = new PasswordRecoveryService();
	private static final SelfPasswordAssignService selfAssign = new SelfPasswordAssignService();
	/**
	 * jan belongs to office and admins and ewa to no group; all four are committed in connect(),
	 * so they outlive every test's rollback.
	 */
	private static User jan;
	private static User ewa;
	private static UserGroup office;
	private static UserGroup admins;

	@BeforeClass
	public static void connect() throws Exception {
		TestSchema.create(SCHEMA);
		// With the "create" mode, tables are built for exactly the listed classes, and these are
		// the only entities this factory maps.
		Configuration cfg = TestSchema.configuration(SCHEMA, "create", User.class, UserGroup.class, Domain.class, Position.class,
				OrganizationalUnit.class, Role.class, UserCalendar.class, UserCalendarShare.class, ProcessCalendar.class,
				ProcessCalendarShare.class, CalendarResource.class, CalendarResourceGroup.class, CalendarResourceShare.class, UserPasswordPolicyProfile.class,
				UserPasswordPolicyProfileAssignment.class, DefaultPasswordPolicyProfileAssignment.class, GlobalPasswordPolicyProfile.class,
				UserPasswordHistory.class, PasswordRecoveryCode.class);
		// Taken before the factory is built so drop() can put back the settings in force before
		// this class ran.
		previous = TestSchema.hibernateUtilState();
		sessionFactory = TestSchema.sessionFactory(cfg);
		// Fields are set by name, so renaming one of them in a service breaks this wiring.
		// resources and resourceGroups share the single resourceShares instance, and the resolver
		// receives the same policies the tests use.
		ReflectionTestUtils.setField(resolver, "passwordPolicyService", policies);
		ReflectionTestUtils.setField(history, "resolverService", resolver);
		ReflectionTestUtils.setField(resourceGroups, "shareService", resourceShares);
		ReflectionTestUtils.setField(resources, "shareService", resourceShares);
		ReflectionTestUtils.setField(resources, "groupService", resourceGroups);
		// The proxy answers only two calls. getUser loads by id from the current session.
		// changeUserPassword looks the user up by name and stores "digest of " plus the new
		// password, so the self-assign test can check the exact stored value.
		ReflectionTestUtils.setField(selfAssign, "userService", Proxy.newProxyInstance(UserService.class.getClassLoader(),
				new Class<?>[] { UserService.class }, (proxy, method, args) -> {
					if (method.getName().equals("getUser")) {
						return HibernateUtil.getSession().get(User.class, (Long) args[0]);
					}
					if (method.getName().equals("changeUserPassword")) {
						// If no user has that name, uniqueResult gives null and the next line
						// throws NullPointerException.
						User user = (User) HibernateUtil.getSession().createQuery("from User where userName = :n").setParameter("n", args[0]).uniqueResult();
						user.setPassword("digest of " + args[1]);
						return null;
					}
					throw new UnsupportedOperationException(method.getName());
				}));
		// A home directory is set only when none is given, and it points at a fresh temporary
		// directory; an existing setting is kept.
		if (System.getProperty("plusworkflow.home") == null) {
			System.setProperty("plusworkflow.home", Files.createTempDirectory("selfassign").toString());
		}
		// These three are registered by bean name for code that fetches them that way rather than
		// through a field.
		beans = TestBeans.install("userCalendarService", calendars, "passwordPolicyService", policies, "userPasswordHistoryService", history);

		// The fixture is committed in a transaction of its own, before any test transaction, so it
		// survives the per-test rollbacks. The groups are saved before the user that refers to
		// them.
		Session s = HibernateUtil.getSession();
		s.beginTransaction();
		office = new UserGroup("office");
		admins = new UserGroup("admins");
		s.save(office);
		s.save(admins);
		jan = new User("jan", "x");
		jan.addGroup(office);
		jan.addGroup(admins);
		s.save(jan);
		ewa = new User("ewa", "x");
		s.save(ewa);
		s.getTransaction().commit();
	}

	@AfterClass
	public static void drop() throws Exception {
		// Each step checks its own null, so a connect() that failed partway still undoes whatever
		// it managed to set up.
		if (previous != null) {
			TestSchema.restoreHibernateUtil(previous);
		}
		if (beans != null) {
			beans.close();
		}
		if (sessionFactory == null) {
			return;
		}
		sessionFactory.close();
		TestSchema.drop(SCHEMA);
	}

	@Before
	public void begin() {
		// The helpers below write through this same session, so their rows belong to the
		// transaction that rollback() discards.
		HibernateUtil.getSession().beginTransaction();
	}

	@After
	public void rollback() {
		HibernateUtil.getSession().getTransaction().rollback();
	}

	private static long calendarOf(String owner, String name) {
		// save returns the generated id, which is unboxed from Long; the owner is given by user
		// name.
		return (Long) HibernateUtil.getSession().save(new UserCalendar(name, "#00f", owner));
	}

	/**
	 * A share names either a user or a group; callers pass null for the other one.
	 */
	private static UserCalendarShare share(long calendarId, String userName, String groupName) {
		UserCalendarShare share = new UserCalendarShare();
		share.setCalendarId(calendarId);
		share.setUserName(userName);
		share.setGroupName(groupName);
		return share;
	}

	@Test
	public void aCalendarSharedWithAGroupIsSeenByItsMembersOnly() {
		long id = calendarOf("ewa", "Holidays");
		// ewa owns the calendar and shares it with the office group, so jan sees it as a member of
		// office.
		shares.addUserCalendarShare(share(id, null, "office"), ewa);

		assertEquals("Holidays", calendars.getCalendar(id, jan).getName());
		try {
			// This second calendar is shared with nobody, so a non-owner gets a SecurityException.
			calendars.getCalendar(calendarOf("ewa", "Private"), jan);
			fail("a calendar shared with nobody was shown to another user");
		} catch (SecurityException expected) {
		}
	}

	@Test
	public void onlyTheOwnerSharesHisCalendarAndWithEachTargetOnce() {
		long id = calendarOf("ewa", "Trips");
		try {
			// jan is not the owner, so the call is refused. The owner's first share then succeeds
			// and an identical second share is refused, and the final size of 1 shows that neither
			// refused call left a row behind.
			shares.addUserCalendarShare(share(id, "jan", null), jan);
			fail("a user shared another's calendar");
		} catch (SecurityException expected) {
		}
		shares.addUserCalendarShare(share(id, "jan", null), ewa);
		try {
			shares.addUserCalendarShare(share(id, "jan", null), ewa);
			fail("the calendar was shared twice with the same user");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(1, shares.getUserCalendarSharesForCalendar(id).size());
	}

	@Test
	public void theUserCalendarAuditShowsTheCalendarsCurrentName() {
		long id = calendarOf("ewa", "Team A");
		// Map.of is immutable, so it is copied into a HashMap. The formatter receives the stale
		// name, yet the test expects the current one, which means the calendar is looked up again
		// by its id.
		HashMap<String, String> audit = new HashMap<>(Map.of("id", String.valueOf(id), "calendarName", "Old name"));

		assertEquals("Team A", new UserCalendarFormatter().format(audit).get("CALENDAR_NAME"));
	}

	/**
	 * The profile is created through the service, which also gives it its priority; the priority
	 * tests depend on this.
	 */
	private static UserPasswordPolicyProfile profile(String key, int minLength) {
		UserPasswordPolicyProfile profile = new UserPasswordPolicyProfile();
		profile.setProfileKey(key);
		profile.setMinPasswordLength(minLength);
		policies.create(profile);
		return profile;
	}

	@Test
	public void ofTheGroupsProfilesTheFirstByPriorityAppliesElseTheGlobalOne() {
		UserPasswordPolicyProfile hr = profile("HR", 9);
		UserPasswordPolicyProfile it = profile("IT", 14);
		// jan is in both groups, office carrying HR (created first) and admins carrying IT. HR
		// wins, so of a user's group profiles the one with the lower priority value applies.
		policies.assignUserProfileForGroup(office.getId(), hr.getId());
		policies.assignUserProfileForGroup(admins.getId(), it.getId());
		// The first argument is a default profile and the second a custom one; this call sets the
		// default BASIC as the global profile.
		policies.assignGlobalProfile(DefaultPasswordPolicyProfile.BASIC, null);
		assertEquals("HR", resolver.getForUser(jan).get().getProfileKey());

		// Lowering IT's priority to -1 puts it ahead of HR. ewa, in no group, falls back to the
		// global BASIC.
		it.setPriority(-1L);
		policies.update(it);
		assertEquals("IT", resolver.getForUser(jan).get().getProfileKey());
		assertEquals("BASIC", resolver.getForUser(ewa).get().getProfileKey());
	}

	@Test
	public void aGroupHoldsOneProfileAndARemovedProfileLeavesNoAssignment() {
		UserPasswordPolicyProfile hr = profile("HR2", 9);
		policies.assignUserProfileForGroup(office.getId(), hr.getId());
		// Giving office a default profile replaces its user-profile assignment, leaving zero user
		// assignments, so a group holds one profile at a time.
		policies.assignDefaultProfileForGroup(office.getId(), DefaultPasswordPolicyProfile.STRICT);
		assertEquals(0, policies.getAllUserAssignments().size());
		assertEquals(DefaultPasswordPolicyProfile.STRICT, policies.getAllDefaultAssignments().get(0).getDefaultProfile());

		// HR becomes the custom global profile and is then removed.
		policies.assignGlobalProfile(null, hr);
		policies.remove(hr.getId());
		// Flush and clear make the reads below go to the database instead of returning cached
		// entities from the session.
		HibernateUtil.getSession().flush();
		HibernateUtil.getSession().clear();
		assertEquals(null, policies.getGlobalProfile());
		// Once the removal takes the global assignment with it, ewa has no profile at all and gets
		// an empty Optional.
		assertFalse(resolver.getForUser(ewa).isPresent());
	}

	@Test
	public void aNewProfileComesAfterTheOthersAlsoWhenAnEarlierOneWasRemoved() {
		UserPasswordPolicyProfile first = profile("FIRST", 8);
		UserPasswordPolicyProfile second = profile("SECOND", 8);
		// Removing FIRST leaves one profile, yet THIRD still gets SECOND's priority plus one: if
		// FIRST had p and SECOND p+1, THIRD gets p+2 and not a value that clashes with SECOND.
		policies.remove(first.getId());
		assertEquals(second.getPriority() + 1, (long) profile("THIRD", 8).getPriority());
	}

	@Test
	public void theAssignmentAuditShowsACustomGlobalProfileByItsKey() {
		UserPasswordPolicyProfile finance = profile("FINANCE", 10);
		// The key holds the custom profile's id as text, and the formatter must turn it back into
		// that profile's key.
		HashMap<String, String> audit = new HashMap<>(Map.of("customGlobalProfileAssignments", String.valueOf(finance.getId())));

		assertEquals("FINANCE", new PasswordProfileAssignedFormatter().format(audit).get("GLOBALPROFILEASSIGNMENTS"));
	}

	@Test
	public void theProfileForbidsTheRememberedPasswordsOnly() {
		UserPasswordPolicyProfile hr = profile("HR3", 9);
		// The HR3 profile remembers two earlier passwords, and jan gets it through office.
		hr.setNumberOfRememberedBackPasswords(2);
		policies.assignUserProfileForGroup(office.getId(), hr.getId());
		// the program's password change keeps the replaced password
		UserDaoImpl dao = new UserDaoImpl();
		// The real user service is assembled by hand from a DAO and a finder, so that the history
		// is written by the program's own password change.
		UserFinderImpl finder = new UserFinderImpl();
		finder.setDao(dao);
		UserServiceImpl users = new UserServiceImpl();
		ReflectionTestUtils.setField(users, "userFinder", finder);
		ReflectionTestUtils.setField(users, "dao", dao);
		// jan starts with "x" and is changed to p1 and then to p2.
		users.changeUserPassword("jan", "p1");
		users.changeUserPassword("jan", "p2");
		// The user is reloaded from the session, so the lookups below use the entity with the
		// changes the DAO made.
		User user = (User) HibernateUtil.getSession().get(User.class, jan.getId());

		// The hashes of p2 and p1 each match one entry and the plain "x" matches none; ewa, who
		// never changed her password, has no entries.
		assertEquals(1, history.findPasswords(user, users.hashPassword("p2")).size());
		assertEquals(1, history.findPasswords(user, users.hashPassword("p1")).size());
		assertEquals(0, history.findPasswords(user, "x").size());
		assertEquals(0, history.findPasswords(ewa, "x").size());
	}

	@Test
	public void aRecoveryCodeNamesItsUserUntilUsedAndANewCodeReplacesTheOld() {
		// Creating a second code for the same user voids the first: only the newer code still
		// resolves, and it resolves to the user name.
		String first = recovery.createCode(ewa);
		String second = recovery.createCode(ewa);
		assertFalse(recovery.findUserByCode(first).isPresent());
		assertEquals("ewa", recovery.findUserByCode(second).get());

		// An invalidated code stops resolving right away.
		recovery.invalidateCode(second);
		assertFalse(recovery.findUserByCode(second).isPresent());
	}

	@Test
	public void aNewUserSetsHisPasswordOnceAndNotAfterTheLinkExpired() throws Exception {
		// Starts without a password and is saved in the test transaction, so the rollback removes
		// it.
		User newcomer = new User("newcomer", null);
		HibernateUtil.getSession().save(newcomer);
		// A token is created and decrypted again to get the user id and expiry it carries.
		PasswordAssignToken token = selfAssign.decryptSelfAssignPasswordToken(selfAssign.createSelfAssignPasswordToken(newcomer));
		try {
			// The expiry is one millisecond before the real clock, so the service has to reject
			// the link as expired.
			selfAssign.assignPasswordForUser(new PasswordAssignToken(token.getUserId(), System.currentTimeMillis() - 1), "secret");
			fail("an expired link set the password");
		} catch (SelfAssignPasswordLinkExpiredException expected) {
		}
		selfAssign.assignPasswordForUser(token, "secret");
		// The proxy changed the instance held in the session, which is this same newcomer object,
		// so its password can be read directly.
		assertEquals("digest of secret", newcomer.getPassword());
		try {
			// Now that the user has a password, reusing the same valid token is refused.
			selfAssign.assignPasswordForUser(token, "other");
			fail("the link set the password twice");
		} catch (PasswordAlreadyAssignedException expected) {
		}
	}

	/**
	 * A null parentId makes the group a root; the service assigns the id.
	 */
	private static CalendarResourceGroup group(String name, Long parentId) {
		CalendarResourceGroup group = new CalendarResourceGroup();
		group.setName(name);
		group.setParentResourceGroupId(parentId);
		return resourceGroups.createCalendarResourceGroup(group);
	}

	@Test
	public void aSharedResourceGroupShowsItsSubgroupsAndAncestorsAndNoGroupGoesInsideItself() {
		// The tree is Building > Floor 1 > Rooms, plus Cars as a separate root that nobody is
		// shared.
		CalendarResourceGroup building = group("Building", null);
		CalendarResourceGroup floor = group("Floor 1", building.getId());
		CalendarResourceGroup rooms = group("Rooms", floor.getId());
		group("Cars", null);
		CalendarResourceShare share = new CalendarResourceShare();
		share.setGroup("office");
		share.setResourceGroupId(floor.getId());
		resourceShares.createCalendarResourceShare(share);

		// Sharing Floor 1 with office lets jan see that group, its subgroup Rooms and its ancestor
		// Building, but not Cars. The names are sorted so the order the service returns does not
		// matter.
		assertEquals(List.of("Building", "Floor 1", "Rooms"), resourceGroups.getCalendarResourceGroupsSeenByUser("jan").stream()
				.map(CalendarResourceGroup::getName).sorted().collect(Collectors.toList()));
		CalendarResourceGroup loop = new CalendarResourceGroup();
		loop.setName("Building");
		// Moving Building under Rooms, its own descendant, would create a cycle, so the update is
		// refused.
		loop.setParentResourceGroupId(rooms.getId());
		try {
			resourceGroups.updateCalendarResourceGroup(building.getId(), loop);
			fail("a group was put inside its own subgroup");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// Floor 1 still contains Rooms, so deleting it is refused.
			resourceGroups.deleteCalendarResourceGroup(floor.getId());
			fail("a group that holds a group was deleted");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void anUpdatedResourceGroupKeepsItsDescriptionUnlessGivenANewOne() {
		CalendarResourceGroup rooms = group("Rooms", null);
		// The description is set on the returned entity and written by the flush that follows.
		rooms.setDescription("Meeting rooms");
		HibernateUtil.getSession().flush();
		CalendarResourceGroup changed = new CalendarResourceGroup();
		changed.setName("Halls");
		// The change carries no description, so the stored one is kept; a given description
		// replaces it.
		assertEquals("Meeting rooms", resourceGroups.updateCalendarResourceGroup(rooms.getId(), changed).getDescription());
		changed.setDescription("Lecture halls");
		resourceGroups.updateCalendarResourceGroup(rooms.getId(), changed);
		HibernateUtil.getSession().flush();
		// Clearing the session makes the final read load the group from the database.
		HibernateUtil.getSession().clear();
		assertEquals("Lecture halls", resourceGroups.getCalendarResourceGroup(rooms.getId()).getDescription());
	}

	@Test
	public void aUserSeesTheResourcesOfTheGroupsSharedWithHimAndTheInactiveOnesOnlyWhenAsked() {
		CalendarResourceGroup rooms = group("Rooms", null);
		CalendarResource small = new CalendarResource();
		small.setName("Small room");
		small.setResourceGroupId(rooms.getId());
		resources.createCalendarResource(small);
		CalendarResource old = new CalendarResource();
		old.setName("Old room");
		old.setResourceGroupId(rooms.getId());
		// Resources count as active unless told otherwise; this one is switched off.
		old.setActive(false);
		resources.createCalendarResource(old);
		CalendarResourceShare share = new CalendarResourceShare();
		share.setUsername("jan");
		share.setResourceGroupId(rooms.getId());
		resourceShares.createCalendarResourceShare(share);

		assertTrue(resources.hasAccessToViewResource(jan, small.getId()));
		assertFalse(resources.hasAccessToViewResource(ewa, small.getId()));
		// With no ids passed, the tree under the shared group lists only the active resource.
		CalendarResourceTreeNode roomsNode = resources.getCalendarResourceTreeForUser("jan", null, null).get(0);
		assertEquals(List.of("Small room"), roomsNode.getChildren().stream().map(CalendarResourceTreeNode::getName).collect(Collectors.toList()));
		// The third argument lists inactive resource ids to include; passing the old room's id
		// brings the count to 2.
		assertEquals(2, resources.getCalendarResourceTreeForUser("jan", null, List.of(old.getId())).get(0).getChildren().size());
	}

	@Test
	public void aUserSharedOnlyASubgroupSeesNoResourceOfItsParentGroup() {
		CalendarResourceGroup building = group("Building", null);
		CalendarResourceGroup rooms = group("Rooms", building.getId());
		CalendarResource lobby = new CalendarResource();
		lobby.setName("Lobby");
		lobby.setResourceGroupId(building.getId());
		resources.createCalendarResource(lobby);
		CalendarResourceShare share = new CalendarResourceShare();
		share.setUsername("jan");
		share.setResourceGroupId(rooms.getId());
		resourceShares.createCalendarResourceShare(share);

		// Sharing only Rooms gives no access to resources held directly by the parent Building.
		// The parent still heads the tree, but its only child is Rooms and not the lobby.
		assertFalse(resources.hasAccessToViewResource(jan, lobby.getId()));
		assertEquals(List.of("Rooms"), resources.getCalendarResourceTreeForUser("jan", null, null).get(0).getChildren().stream()
				.map(CalendarResourceTreeNode::getName).collect(Collectors.toList()));
	}
}
