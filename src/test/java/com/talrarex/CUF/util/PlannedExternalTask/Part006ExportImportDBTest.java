package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.PostgreSQLDialect;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.orm.hibernate4.HibernateTransactionManager;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.NotificationDefTable;
import com.talrarex.database.NotificationProcActTable;
import com.talrarex.database.NotificationRecipientTable;
import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.SpringOrThreadSessionContext;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.util.TestBeans;

/**
 * The 006 export and import tasks as the scheduled-task runner starts them, each pair through one XLS
 * file. A notification of the sample process, exported to XLS and deleted, comes back from the file with its position recipient
 * (found by symbol, ignoring case) and its activity.
 */
public class Part006ExportImportDBTest {

	private static final String SCHEMA = "test_h006_notifications";
	private static SessionFactory sessionFactory;
	private static TestBeans beans;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void create() throws Exception {
		TestSchema.create(SCHEMA);
		Configuration cfg = TestSchema.configuration(SCHEMA, "create", NotificationDefTable.class, NotificationProcActTable.class,
				DocumentTemplateTable.class)
				.addResource("hbm/NotificationRecipientTable.hbm.xml")
				.setProperty("hibernate.current_session_context_class", SpringOrThreadSessionContext.class.getName());
		sessionFactory = cfg.buildSessionFactory();
		HibernateUtil.init(sessionFactory, new PostgreSQLDialect(), DatabaseVendor.PostgreSQL, cfg);
		HibernateTransactionManager tm = new HibernateTransactionManager();
		tm.setAutodetectDataSource(false);
		tm.setSessionFactory(sessionFactory);
		tm.afterPropertiesSet();
		PositionFinder positions = (PositionFinder) Proxy.newProxyInstance(PositionFinder.class.getClassLoader(),
				new Class<?>[] { PositionFinder.class }, (proxy, method, args) -> {
					if (method.getName().equals("getAll")) {
						return Arrays.asList(new Position("Kierownik dzialu", "KIER"));
					}
					throw new UnsupportedOperationException(method.getName());
				});
		beans = TestBeans.install(Part006Tasks.runnerBeans("transactionManager", tm, "positionFinder", positions));
		Shark.configure(new Properties());
	}

	@AfterClass
	public static void drop() throws Exception {
		if (beans != null) {
			beans.close();
		}
		if (sessionFactory != null) {
			sessionFactory.close();
		}
		TestSchema.drop(SCHEMA);
	}

	@Test
	public void anExportedNotificationIsImportedBackWithItsRecipientAndActivity() throws Exception {
		DBManagement dbm = new DBManagement();
		NotificationDefTable def = new NotificationDefTable();
		def.setName("late review");
		def.setSubject("Review waits");
		def.setConditionType("create");
		def.setRecipientPerformer(false);
		def.setTemplatePath("/szablony/late.html");
		String id = String.valueOf(dbm.addNotificationDef(def));
		NotificationProcActTable procAct = new NotificationProcActTable();
		procAct.setNotificationDefId(id);
		procAct.setProcessDefId("sample_process");
		procAct.setActivityDefId("review");
		dbm.addNotificationProcAct(procAct);
		dbm.addNotificationRecipient(new NotificationRecipientTable(id, "position", "kier", "false"));

		File xls = new File(dir.getRoot(), "notifications.xls");
		Part006Tasks.run(ExportNotifications.class, "ExportNotificationsToXLS", xls.getPath());
		dbm.deleteNotificationDef(id);
		assertEquals(0, dbm.GetAllNotificationDefs().size());

		Part006Tasks.run(ImportNotifications.class, "ImportNotificationsFromXLS", xls.getPath());
		List<NotificationDefTable> defs = dbm.GetAllNotificationDefs();
		assertEquals(1, defs.size());
		assertEquals("late review", defs.get(0).getName());
		assertEquals("Review waits", defs.get(0).getSubject());
		String newId = String.valueOf(defs.get(0).getId());
		List<NotificationProcActTable> acts = dbm.getNotificationProcActByNotificationDefId(newId);
		assertEquals(1, acts.size());
		assertEquals("sample_process", acts.get(0).getProcessDefId());
		assertEquals("review", acts.get(0).getActivityDefId());
		List<NotificationRecipientTable> recipients = dbm.getNotificationRecipientByNotificationDefId(newId);
		assertEquals(1, recipients.size());
		assertEquals("kier", recipients.get(0).getRecipientVal());
		assertEquals("position", recipients.get(0).getRecipientType());
	}

	@Test
	public void exportedDocumentTemplatesAreImportedBackForTheirProcess() throws Exception {
		DBManagement dbm = new DBManagement();
		dbm.addDocumentTemplate(new DocumentTemplateTable("umowa", "/szablony/umowa.docx", "sample_process"));
		File xls = new File(dir.getRoot(), "templates.xls");
		Part006Tasks.run(ExportDocumentTemplates.class, "ExportDocumentTemplatesToXLS", xls.getPath());
		org.hibernate.Session s = sessionFactory.openSession();
		try {
			s.createQuery("delete from DocumentTemplateTable").executeUpdate();
		} finally {
			s.close();
		}
		assertEquals(0, dbm.GetAllDocumentTemplates("sample_process").size());

		Part006Tasks.run(ImportDocumentTemplates.class, "ImportDocumentTemplatesFromXLS", xls.getPath());
		List<DocumentTemplateTable> templates = dbm.GetAllDocumentTemplates("sample_process");
		assertEquals(1, templates.size());
		assertEquals("umowa", templates.get(0).getTemplateName());
		assertEquals("/szablony/umowa.docx", templates.get(0).getTemplatePath());
	}
}
