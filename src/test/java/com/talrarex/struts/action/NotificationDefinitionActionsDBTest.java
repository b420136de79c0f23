/*
 * Starts a database with the notification tables and walks one notification through add, open and
 * delete, in that order. The add helper posts a NotificationForm through AddNotificationAction and
 * returns the list the action leaves on the request. A blank subject is refused first. A full form
 * is then stored and its id taken from the list. Its edit page is fetched through WebPages, and
 * DeleteNotificationAction then removes it. Later steps depend on that id, so the order cannot
 * change.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.NotificationDefTable;
import com.talrarex.database.NotificationProcActTable;
import com.talrarex.struts.form.NotificationForm;
import com.talrarex.util.NotificationInfo;
import com.talrarex.util.ProgramDb;
import com.talrarex.util.WebPages;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The e-mail notifications of a process type: adding one (AddNotification.do), opening it (EditNotification.do), deleting it (DeleteNotification.do). */
public class NotificationDefinitionActionsDBTest {

	private static ProgramDb db;

	@BeforeClass
	public static void start() throws Exception {
		db = ProgramDb.start("notification_definition_test", new Class<?>[] { NotificationDefTable.class, NotificationProcActTable.class },
				new String[] { "hbm/NotificationRecipientTable.hbm.xml" }, new String[0]);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Builds a complete form for process sample_process and activity review, in which only the
	 * subject varies.
	 */
	private static NotificationForm form(String subject) {
		NotificationForm form = new NotificationForm();
		form.setProcDefId("sample_process");
		form.setActivity("review");
		form.setName("Late review");
		form.setSubject(subject);
		form.setPath("templates/late.html");
		form.setCondition("variable");
		form.setVariable("decision");
		form.setValue("reject");
		form.setRecipientType("group");
		form.setRecipient("accounting");
		return form;
	}

	@SuppressWarnings("unchecked")
	private static List<NotificationInfo> add(NotificationForm form, MockHttpServletRequest request) throws Exception {
		// The package id travels as a request parameter, not in the form, and is set on every add.
		request.setParameter("processPackageId", "sample");
		assertEquals("processEmailNotification", new AddNotificationAction()
				.execute(ProgramDb.mapping("processEmailNotification", "disconnect"), form, request, new MockHttpServletResponse()).getName());
		return (List<NotificationInfo>) request.getAttribute("alNotificationInfo");
	}

	@Test
	public void aNotificationWithoutSubjectIsRefusedAndAFullOneIsStoredOpenedAndDeleted() throws Exception {
		MockHttpServletRequest refused = ProgramDb.request("admin");
		// A subject of one space counts as missing: nothing is listed, and the message type is
		// error.
		assertTrue(add(form(" "), refused).isEmpty());
		assertEquals("error", refused.getAttribute("messageType"));

		MockHttpServletRequest request = ProgramDb.request("admin");
		NotificationForm form = form("Review is late");
		List<NotificationInfo> listed = add(form, request);
		assertEquals("success", request.getAttribute("messageType"));
		assertEquals(1, listed.size());
		assertEquals("Late review", listed.get(0).getM_sNotificationDefName());
		// After a successful add the form's name is empty, so the same form object comes back
		// cleared.
		assertEquals("", form.getName());
		String id = listed.get(0).getM_sNotificationDefId();

		try (WebPages pages = new WebPages()) {
			// The rendered page is checked by its text: process and name, the condition with
			// subject and template path, the recipient group, and the activity.
			String opened = pages.get("/EditNotification.do?notificationDefId=" + id, "admin");
			assertTrue(opened, opened.contains("sample_process: Late review") && opened.contains("Decision reject, Review is late, templates/late.html")
					&& opened.contains("accounting") && opened.contains("review: Review"));
		}

		MockHttpServletRequest delete = ProgramDb.request("admin");
		delete.setParameter("notificationDefId", id);
		assertEquals("showProcessEmailNotification", new DeleteNotificationAction()
				.execute(ProgramDb.mapping("showProcessEmailNotification", "disconnect"), null, delete, new MockHttpServletResponse()).getName());
		assertTrue(((List<?>) delete.getAttribute("alNotificationInfo")).isEmpty());
		// Checking the table as well shows the row is deleted, not just left out of the list.
		assertTrue(db.all(NotificationDefTable.class).isEmpty());
	}
}
