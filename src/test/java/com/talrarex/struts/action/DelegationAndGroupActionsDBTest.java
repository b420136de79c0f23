/*
 * Exercises three Struts actions on a schema with the delegation, share, protection and
 * notification tables plus Shark's own tables. UserDelegationsAction lists a user's delegations,
 * DeleteDelegationAction removes one and lists again, and DeleteGroupAction removes a group
 * together with the rows that name it. Shark's user and group administration creates two groups
 * and four users once, before both tests. The tests share the schema but count different tables,
 * so each holds in either order.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.CalendarShareTable;
import com.talrarex.database.NotificationRecipientTable;
import com.talrarex.database.ReportsProtectionTable;
import com.talrarex.database.UserDelegationsTable;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.util.GroupInfo;
import com.talrarex.util.UserDelegations;
import com.talrarex.util.ProgramDb;
import com.valdador.pwfl.workflow.process.ProcessDefinition;

import java.util.List;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The delegation list (UserDelegations.do), removing a delegation (DeleteDelegation.do) and a group (DeleteGroup.do). */
public class DelegationAndGroupActionsDBTest {

	private static ProgramDb db;

	@BeforeClass
	public static void start() throws Exception {
		db = ProgramDb.start("delegation_group_test",
				new Class<?>[] { UserDelegationsTable.class, CalendarShareTable.class, ReportsProtectionTable.class,
						UserSearchViewProtectionTable.class, ProcessDefinition.class },
				new String[] { "hbm/NotificationRecipientTable.hbm.xml", "hbm/Right.hbm.xml" },
				new String[] { "src/main/resources/sql/10-shark.sql" });
		// Each of the four users goes into staff and accounting gets none, so deleting accounting
		// touches only the group and the rows saved in the second test.
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		uga.createGroup("staff", "Staff");
		uga.createGroup("accounting", "Accounting");
		uga.createUser("staff", "anna", "x", "Anna", "Nowak", "anna@example.com");
		uga.createUser("staff", "jan", "x", "Jan", "Kowalski", "jan@example.com");
		uga.createUser("staff", "ola", "x", "Ola", "Lis", "ola@example.com");
		uga.createUser("staff", "piotr", "x", "Piotr", "Wrona", "piotr@example.com");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Hands back the generated key, which the first test sends as delegationId and compares with
	 * the listed ids.
	 */
	private static long save(Object entity) {
		return (Long) db.save(entity);
	}

	private static <T> List<T> all(Class<T> type) {
		return db.all(type);
	}

	@Test
	public void aUserSeesHisDelegationsWithRealNamesAndDeletingOneLeavesTheOthers() throws Exception {
		// anna is the delegating user in this delegation and the delegate in the third; the
		// delegation between ola and piotr involves her in neither role, so her list below holds
		// two entries.
		long mine = save(new UserDelegationsTable(0L, "*", "*", "anna", "jan", 0, 0, "true"));
		save(new UserDelegationsTable(0L, "*", "*", "ola", "piotr", 0, 0, "true"));
		long toMe = save(new UserDelegationsTable(0L, "*", "*", "piotr", "anna", 0, 0, "true"));
		// The action reads the delegation type from the engine properties; the finally block
		// removes it again after the test.
		Shark.getInstance().getProperties().setProperty("DelegationType", UserDelegationsAction.DELEGATION_TYPE_USER);
		try {
			MockHttpServletRequest request = ProgramDb.request("anna");
			assertEquals("showUserDelegation", new UserDelegationsAction()
					.execute(ProgramDb.mapping("showUserDelegation", "welcome"), null, request, new MockHttpServletResponse()).getName());
			List<UserDelegations> shown = (List<UserDelegations>) request.getAttribute("alDelegations");
			assertEquals(2, shown.size());
			assertEquals("jan", shown.get(0).getSDelegatedUser());
			assertEquals(Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName("jan"),
					shown.get(0).getsDelegatedRealUserName());
			// Her own delegation is marked as hers to change (true), while the one piotr made to
			// her is not.
			assertTrue(shown.get(0).isBIsAdmin());
			assertEquals("piotr", shown.get(1).getSUser());
			assertFalse("the delegate may not change it", shown.get(1).isBIsAdmin());
			assertEquals("*", shown.get(0).getSStartDate());

			request = ProgramDb.request("anna");
			request.setParameter("delegationId", String.valueOf(mine));
			// After mine is deleted only toMe is listed, while the table still holds two rows,
			// among them the one between ola and piotr that anna never saw.
			assertEquals("showNewDelegations", new DeleteDelegationAction()
					.execute(ProgramDb.mapping("showNewDelegations"), null, request, new MockHttpServletResponse()).getName());
			shown = (List<UserDelegations>) request.getAttribute("alDelegations");
			assertEquals(1, shown.size());
			assertEquals(Long.valueOf(toMe), shown.get(0).getId());
			assertEquals(2, all(UserDelegationsTable.class).size());
		} finally {
			Shark.getInstance().getProperties().remove("DelegationType");
		}
	}

	@Test
	public void removingAGroupRemovesItsSharesAndNotificationRecipientsButNotAUsersOfTheSameName() throws Exception {
		// Each table gets a row naming accounting. ReportsProtectionTable gets two, one with the
		// group flag "true" and one with "false", and NotificationRecipientTable gets one more for
		// staff, so the survivors show what the delete must spare.
		save(new CalendarShareTable(1L, "accounting", "true", "READ"));
		save(new ReportsProtectionTable(1L, "accounting", "true"));
		save(new ReportsProtectionTable(1L, "accounting", "false"));
		save(new UserSearchViewProtectionTable(1L, "accounting", "true"));
		save(new NotificationRecipientTable("1", "group", "accounting", "false"));
		save(new NotificationRecipientTable("1", "group", "staff", "false"));

		MockHttpServletRequest request = ProgramDb.request("admin");
		request.setParameter("groupId", "accounting");
		assertEquals("showNewGroups", new DeleteGroupAction()
				.execute(ProgramDb.mapping("showNewGroups", "welcome"), null, request, new MockHttpServletResponse()).getName());
		assertEquals("success", request.getAttribute("messageType"));
		List<GroupInfo> groups = (List<GroupInfo>) request.getAttribute("groupsInfo");
		// Once accounting is removed, staff is the only group left in groupsInfo.
		assertEquals(1, groups.size());
		assertEquals("staff", groups.get(0).getM_sGroupName());
		assertTrue(all(CalendarShareTable.class).isEmpty());
		List<ReportsProtectionTable> reports = all(ReportsProtectionTable.class);
		assertEquals(1, reports.size());
		// The surviving report row is the one flagged "false": an entry under the same name that
		// is not the group's.
		assertEquals("false", reports.get(0).getIsGroup());
		assertTrue(all(UserSearchViewProtectionTable.class).isEmpty());
		List<NotificationRecipientTable> recipients = all(NotificationRecipientTable.class);
		assertEquals(1, recipients.size());
		assertEquals("staff", recipients.get(0).getRecipientVal());
	}
}
