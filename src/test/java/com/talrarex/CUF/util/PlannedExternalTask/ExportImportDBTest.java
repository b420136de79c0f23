/*
 * Makes one schema and Hibernate session factory for all tests and installs a transaction manager
 * and a position finder as runner beans. The export/import tests each write an XLS file with
 * TaskRunner.run, delete the rows, run the matching import and check the rows that come back. The
 * servlet tests call ShowOpenActivity and GetComments directly with Spring mock requests. The
 * document view selection is tested in memory, and the scheduled task export is read back cell by
 * cell. The tables persist across tests, so checks such as zero notification definitions after a
 * delete assume no other test adds that kind of row.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.orm.hibernate4.HibernateTransactionManager;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.NotificationDefTable;
import com.talrarex.database.NotificationProcActTable;
import com.talrarex.database.NotificationRecipientTable;
import com.talrarex.database.TestSchema;
import com.talrarex.database.documentViews.DocumentViewDisplayLocation;
import com.talrarex.database.documentViews.DocumentViewsMethods;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.talrarex.database.hibernate.SpringOrThreadSessionContext;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.util.TestBeans;

/**
 * 006 jobs on the database. The export and import tasks as the scheduled-task runner starts them, each
 * pair through one XLS file (notifications, document templates, document views), the scheduled tasks export; the comments servlet and the open-activity redirect. A notification of the sample process, exported to XLS and deleted, comes back from the file with its position recipient
 * (found by symbol, ignoring case) and its activity.
 */
public class ExportImportDBTest {

	private static final String SCHEMA = "test_h006_notifications";
	private static SessionFactory sessionFactory;
	private static TestBeans beans;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void create() throws Exception {
		TestSchema.create(SCHEMA);
		// Hibernate's current_session_context_class property chooses the class behind
		// getCurrentSession, which here is SpringOrThreadSessionContext.
		Configuration cfg = TestSchema.configuration(SCHEMA, "create", NotificationDefTable.class, NotificationProcActTable.class,
				DocumentTemplateTable.class, CommentsTable.class,
				com.talrarex.database.scheduledTasks.ScheduledTaskCategory.class)
				.addResource("hbm/NotificationRecipientTable.hbm.xml").addResource("hbm/DocumentViewsTable.hbm.xml")
				.addResource("hbm/ScheduledTasksTable.hbm.xml").addResource("hbm/ScheduledTasksParametersTable.hbm.xml")
				.addResource("hbm/ScheduledTaskHistory.hbm.xml")
				.setProperty("hibernate.current_session_context_class", SpringOrThreadSessionContext.class.getName());
		sessionFactory = TestSchema.sessionFactory(cfg);
		HibernateTransactionManager tm = TestSchema.transactionManager(sessionFactory);
		// The proxy answers getAll with one position whose symbol is "KIER". Any other method
		// throws UnsupportedOperationException carrying the method's name, so an unexpected call
		// fails loudly.
		PositionFinder positions = (PositionFinder) Proxy.newProxyInstance(PositionFinder.class.getClassLoader(),
				new Class<?>[] { PositionFinder.class }, (proxy, method, args) -> {
					if (method.getName().equals("getAll")) {
						return Arrays.asList(new Position("Kierownik dzialu", "KIER"));
					}
					throw new UnsupportedOperationException(method.getName());
				});
		beans = TestBeans.install(TaskRunner.runnerBeans("transactionManager", tm, "positionFinder", positions));
		Shark.configure(new Properties());
	}

	@AfterClass
	public static void drop() throws Exception {
		// Teardown closes beans, then the session factory, then drops the schema; the null checks
		// cover a create() that failed partway.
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
		// addNotificationDef returns the new id, which the process-activity and recipient rows
		// take as a string.
		String id = String.valueOf(dbm.addNotificationDef(def));
		NotificationProcActTable procAct = new NotificationProcActTable();
		procAct.setNotificationDefId(id);
		procAct.setProcessDefId("sample_process");
		procAct.setActivityDefId("review");
		dbm.addNotificationProcAct(procAct);
		// The recipient value "kier" differs only in case from the position symbol "KIER".
		dbm.addNotificationRecipient(new NotificationRecipientTable(id, "position", "kier", "false"));

		File xls = new File(dir.getRoot(), "notifications.xls");
		TaskRunner.run(ExportNotifications.class, "ExportNotificationsToXLS", xls.getPath());
		dbm.deleteNotificationDef(id);
		assertEquals(0, dbm.GetAllNotificationDefs().size());

		TaskRunner.run(ImportNotifications.class, "ImportNotificationsFromXLS", xls.getPath());
		List<NotificationDefTable> defs = dbm.GetAllNotificationDefs();
		assertEquals(1, defs.size());
		assertEquals("late review", defs.get(0).getName());
		assertEquals("Review waits", defs.get(0).getSubject());
		// The activity and recipient are looked up by the imported definition's id, not by the
		// deleted one's.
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
		TaskRunner.run(ExportDocumentTemplates.class, "ExportDocumentTemplatesToXLS", xls.getPath());
		org.hibernate.Session s = sessionFactory.openSession();
		try {
			// An HQL bulk delete empties the table outside DBManagement, so only the import can
			// bring the template back.
			s.createQuery("delete from DocumentTemplateTable").executeUpdate();
		} finally {
			s.close();
		}
		assertEquals(0, dbm.GetAllDocumentTemplates("sample_process").size());

		TaskRunner.run(ImportDocumentTemplates.class, "ImportDocumentTemplatesFromXLS", xls.getPath());
		List<DocumentTemplateTable> templates = dbm.GetAllDocumentTemplates("sample_process");
		assertEquals(1, templates.size());
		assertEquals("umowa", templates.get(0).getTemplateName());
		assertEquals("/szablony/umowa.docx", templates.get(0).getTemplatePath());
	}

	@Test
	public void showOpenActivityRedirectsToTheLatestActivatedOpenActivity() throws Exception {
		org.hibernate.Session s = sessionFactory.openSession();
		try {
			s.beginTransaction();
			s.createSQLQuery("create table activities (id varchar(64), processid varchar(64), state bigint, activated bigint)").executeUpdate();
			// For proc_9, a3 has the largest activated value (500) yet a2 (300) is the expected
			// target, so a3's state value must keep it out. b1, the latest overall, belongs to
			// proc_8.
			s.createSQLQuery("insert into activities values ('a1', 'proc_9', 1000001, 100), ('a2', 'proc_9', 1000003, 300), "
					+ "('a3', 'proc_9', 1000007, 500), ('b1', 'proc_8', 1000001, 900)").executeUpdate();
			s.getTransaction().commit();
		} finally {
			s.close();
		}
		org.springframework.mock.web.MockHttpServletRequest request = new org.springframework.mock.web.MockHttpServletRequest("GET", "/ShowOpenActivity");
		request.addParameter("processId", "proc_9");
		org.springframework.mock.web.MockHttpServletResponse response = new org.springframework.mock.web.MockHttpServletResponse();
		new com.talrarex.servlet.extension.CUF.ShowOpenActivity().service(request, response);
		assertEquals("ProcesActivity.do?activityId=a2&processKey=proc_9", response.getRedirectedUrl());
		// A process with no activities is expected to redirect to "default.do".
		request.setParameter("processId", "proc_7");
		response = new org.springframework.mock.web.MockHttpServletResponse();
		new com.talrarex.servlet.extension.CUF.ShowOpenActivity().service(request, response);
		assertEquals("default.do", response.getRedirectedUrl());
	}

	@Test
	public void getCommentsGivesTheCommentsOfOneActivityOfTheProcess() throws Exception {
		DBManagement dbm = new DBManagement();
		dbm.addComments(comment("proc_1", "act_A", "anna", "Prosze o poprawke", 1L));
		dbm.addComments(comment("proc_1", "act_B", "jan", "Zatwierdzam", 2L));
		// Comments differ by process and by the case of the activity id. The request asks for
		// "act_a" of proc_1 and expects "act_A" and "ACT_A" in that order, but neither "act_B" nor
		// proc_2's comment.
		dbm.addComments(comment("proc_1", "ACT_A", "jan", "Poprawione", 3L));
		dbm.addComments(comment("proc_2", "act_A", "ewa", "Inny proces", 4L));
		org.springframework.mock.web.MockHttpServletRequest request = new org.springframework.mock.web.MockHttpServletRequest("GET", "/GetComments");
		request.addParameter("processId", "proc_1");
		request.addParameter("activityId", "act_a");
		org.springframework.mock.web.MockHttpServletResponse response = new org.springframework.mock.web.MockHttpServletResponse();
		new com.talrarex.servlet.extension.CUF.GetComments().service(request, response);
		String json = response.getContentAsString();
		// Gson turns the JSON array into a list of maps, and the raw JSON is the assertion message
		// so a failure shows the body.
		List<?> comments = new com.google.gson.Gson().fromJson(json, List.class);
		assertEquals(json, 2, comments.size());
		assertEquals("Prosze o poprawke", ((Map<?, ?>) comments.get(0)).get("comment"));
		assertEquals("Poprawione", ((Map<?, ?>) comments.get(1)).get("comment"));
	}

	@Test
	public void exportedDocumentViewsAreImportedBackWithWhereTheyShow() throws Exception {
		DocumentViewsMethods.addDocumentView("Faktury", "ostatnie faktury", "sample_process", "review", "", null,
				Boolean.TRUE, 3, "FV.*", DocumentViewDisplayLocation.PREVIEW);
		File xls = new File(dir.getRoot(), "views.xls");
		TaskRunner.run(ExportDocumentViews.class, "ExportDocumentViewsToXLS", xls.getPath());
		// Each view is deleted by id, so the empty check before the import covers every view.
		for (DocumentViewsTable view : DocumentViewsMethods.getAllDocumentViews()) {
			DocumentViewsMethods.deleteDocumentViewById(view.getId());
		}
		assertEquals(0, DocumentViewsMethods.getAllDocumentViews().size());

		TaskRunner.run(ImportDocumentViews.class, "ImportDocumentViewsFromXLS", xls.getPath());
		List<DocumentViewsTable> views = DocumentViewsMethods.getAllDocumentViews();
		assertEquals(1, views.size());
		DocumentViewsTable view = views.get(0);
		assertEquals("Faktury", view.getDocument_view_name());
		assertEquals("sample_process", view.getProc_def_id());
		assertEquals("review", view.getTask_def_id());
		assertEquals(Integer.valueOf(3), view.getAmount());
		assertEquals("FV.*", view.getRegex());
		assertEquals(DocumentViewDisplayLocation.PREVIEW, view.getShowOn());
	}

	@Test
	public void eachDescendingDocumentViewTakesTheFilesFromTheEndOfTheList() throws Exception {
		// Files 1 and 2 belong to class 7 and files 3 and 4 to class 8. Each view has the
		// descending flag and an amount of 1.
		List<com.valdador.pwfl.archive.WfFile> files = new java.util.ArrayList<>();
		for (long id = 1; id <= 4; id++) {
			com.valdador.pwfl.archive.WfFile file = new com.valdador.pwfl.archive.WfFile(id);
			file.setFileName("plik" + id + ".pdf");
			file.setDocumentClass(new com.valdador.pwfl.archive.DocumentClass(id <= 2 ? 7L : 8L));
			files.add(file);
		}
		List<com.valdador.pwfl.archive.WfFile> shown = DocumentViewsMethods.getDocumentsForDocumentView(Arrays.asList(
				new DocumentViewsTable("Faktury", "", "sample_process", "review", "", 7L, Boolean.TRUE, 1, ""),
				new DocumentViewsTable("Umowy", "", "sample_process", "review", "", 8L, Boolean.TRUE, 1, "")), files);
		// Each view is expected to pick the last file of its class, which is plik2 and plik4.
		assertEquals("[WfFile[2, plik2.pdf], WfFile[4, plik4.pdf]]", shown.toString());
		// File 1 is still first afterwards, so the input list must not be reordered.
		assertEquals(Long.valueOf(1), files.get(0).getId());
	}

	@Test
	public void scheduledTasksAreExportedWithTheirPeriodInTheLargestUnitAndTheirParameters() throws Exception {
		long id = com.talrarex.database.scheduledTasks.ScheduledTasksMethods.addScheduledTask("raport", "dzienny raport", true,
				"x.Report", "run", new java.util.Date(), new java.util.Date(), null, 7200000L);
		com.talrarex.database.scheduledTasks.ScheduledTasksMethods.addScheduledTaskParameter(id, String.class, "raport.pdf", 0);
		File xls = new File(dir.getRoot(), "tasks.xls");
		TaskRunner.run(ExportPlannedExternalTasks.class, "ExportScheduledTasksToXLS", xls.getPath());
		jxl.Sheet sheet = jxl.Workbook.getWorkbook(xls).getSheet(0);
		// Three rows: the header, the task and one row for its parameter.
		assertEquals(3, sheet.getRows());
		assertEquals("raport", sheet.getCell(0, 1).getContents());
		assertEquals("x.Report", sheet.getCell(2, 1).getContents());
		assertEquals("tak", sheet.getCell(4, 1).getContents());
		assertEquals("2", sheet.getCell(5, 1).getContents());
		assertEquals("godziny", sheet.getCell(6, 1).getContents());
		StringBuilder parameterRow = new StringBuilder();
		// Cells are joined as "a|b|...|". The check for "|raport.pdf|" therefore needs the value
		// as a whole cell after the first one.
		for (jxl.Cell c : sheet.getRow(2)) {
			parameterRow.append(c.getContents()).append('|');
		}
		assertTrue(parameterRow.toString(), parameterRow.toString().contains("|raport.pdf|"));
	}

	/**
	 * Builds an unsaved comment row. The time is the comment's timestamp, and the tests pass 1 to
	 * 4.
	 */
	private static CommentsTable comment(String processId, String activityId, String user, String text, long time) {
		CommentsTable c = new CommentsTable();
		c.setProcessId(processId);
		c.setActivityId(activityId);
		c.setUserId(user);
		c.setComment(text);
		c.setTimestamp(time);
		return c;
	}
}
