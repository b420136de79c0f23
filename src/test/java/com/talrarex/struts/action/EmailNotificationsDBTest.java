/*
 * Sets up a schema of its own with the notification definition, link and recipient tables mapped
 * by Hibernate, installs a transaction manager as a bean and configures Shark, all once for the
 * class. The test stores one definition linked twice to activity "review" of "sample_process",
 * with one recipient, plus a second definition linked only to "invoice". It then checks that the
 * listing of "sample_process" shows the first definition once with its recipient. Deleting it must
 * also remove its recipients and leave the other definition's link.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.DBManagement;
import com.talrarex.database.NotificationDefTable;
import com.talrarex.database.NotificationProcActTable;
import com.talrarex.database.NotificationRecipientTable;
import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.SpringOrThreadSessionContext;
import com.talrarex.util.NotificationInfo;
import com.valdador.pwfl.util.TestBeans;

import java.util.List;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.orm.hibernate4.HibernateTransactionManager;

/** The e-mail notifications of a process type as the notification pages list, store and delete them. */
public class EmailNotificationsDBTest {

	/**
	 * Used by both create and drop, so the schema dropped is the one made for this class.
	 */
	private static final String SCHEMA = "email_notifications_test";
	private static SessionFactory sessionFactory;
	private static TestBeans beans;

	@BeforeClass
	public static void create() throws Exception {
		TestSchema.create(SCHEMA);
		// The current-session strategy is given by class name, as the Hibernate property expects.
		Configuration cfg = TestSchema.configuration(SCHEMA, "create", NotificationDefTable.class, NotificationProcActTable.class)
				.addResource("hbm/NotificationRecipientTable.hbm.xml")
				.setProperty("hibernate.current_session_context_class", SpringOrThreadSessionContext.class.getName());
		sessionFactory = TestSchema.sessionFactory(cfg);
		HibernateTransactionManager tm = TestSchema.transactionManager(sessionFactory);
		// Kept in a field so drop can close the installed beans.
		beans = TestBeans.install("transactionManager", tm);
		// Configured before the test calls Shark.getInstance().
		Shark.configure(new Properties());
	}

	@AfterClass
	public static void drop() throws Exception {
		// The null checks cover a create that failed partway; the schema is dropped in any case.
		if (beans != null) {
			beans.close();
		}
		if (sessionFactory != null) {
			sessionFactory.close();
		}
		TestSchema.drop(SCHEMA);
	}

	@Test
	public void aNotificationForTwoActivitiesIsListedOnceWithItsRecipientsAndIsDeletedWithThem() throws Exception {
		WorkflowProcess wp = Shark.getInstance().getAdminInterface().getPackageAdministration().getXMLInterface()
				.getPackageById("sample").getWorkflowProcess("sample_process");
		DBManagement dbm = new DBManagement();
		NotificationDefTable def = new NotificationDefTable();
		def.setName("late review");
		def.setConditionType("deadline");
		def.setConditionVarName("comment");
		// The generated key comes back as a number and is turned into text because the link and
		// recipient rows take the definition id as a String.
		String id = String.valueOf(dbm.addNotificationDef(def));
		// Two link rows for the same definition and activity; the listing must still report the
		// definition once.
		for (String activity : new String[] { "review", "review" }) {
			NotificationProcActTable procAct = new NotificationProcActTable();
			procAct.setNotificationDefId(id);
			procAct.setProcessDefId("sample_process");
			procAct.setActivityDefId(activity);
			dbm.addNotificationProcAct(procAct);
		}
		dbm.addNotificationRecipient(new NotificationRecipientTable(id, "group", "accounting", "false"));
		// A second definition on process "invoice" only: it must not appear in the
		// "sample_process" listing and must survive the deletion of the first.
		NotificationDefTable other = new NotificationDefTable();
		other.setName("other type");
		other.setConditionType("create");
		String otherId = String.valueOf(dbm.addNotificationDef(other));
		NotificationProcActTable otherAct = new NotificationProcActTable();
		otherAct.setNotificationDefId(otherId);
		otherAct.setProcessDefId("invoice");
		dbm.addNotificationProcAct(otherAct);

		List<NotificationInfo> infos = ProcessEmailNotificatonAction.getNotificationInfo("sample_process", wp);
		// One entry despite two link rows for the first definition and the extra definition
		// stored.
		assertEquals(1, infos.size());
		assertEquals(id, infos.get(0).getM_sNotificationDefId());
		assertEquals("late review", infos.get(0).getM_sNotificationDefName());
		// The recipients text is the failure message; only its ending ": accounting" is checked.
		assertTrue(infos.get(0).getM_sNotificationDefRecipients(), infos.get(0).getM_sNotificationDefRecipients().endsWith(": accounting"));

		dbm.deleteNotificationDef(id);
		assertTrue(ProcessEmailNotificatonAction.getNotificationInfo("sample_process", wp).isEmpty());
		assertTrue(dbm.getNotificationRecipientByNotificationDefId(id).isEmpty());
		// The other definition keeps its single link row after the first one is deleted.
		assertEquals(1, dbm.getNotificationProcActByNotificationDefId(otherId).size());
	}
}
