/*
 * Runs four process-form servlets against a real schema and a configured Shark engine:
 * CheckChangesInComments, GetDocumentsAttachedToProcess, VerifyDocumentView and
 * SaveProcessVariables. start builds the schema, makes the engine load a test package and installs
 * two beans, the data source and a proxy FileService. Each test starts a process, calls a servlet
 * through CufStoredSettingsServletsDBTest.call and checks the text or JSON it answers. stop closes
 * the installed beans before the schema is dropped.
 */
package com.talrarex.servlet.extension.CUF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.CUF.CufDb;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.process.Comment;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.hibernate.SessionFactory;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Part 008's servlets that a process form asks about its own process, on the engine stand-in over the program's
 * database: whether the task got a comment since it was activated, and which documents the process holds.
 */
public class ProcessServletsDBTest {

	private static final String SCHEMA = "test_process_servlets";
	private static SessionFactory sf;
	private static TestBeans beans;

	@BeforeClass
	public static void start() throws Exception {
		// Besides the schema, the session factory gets the document-views mapping and the Comment
		// and FileVersions classes; the view test saves a DocumentViewsTable through it.
		sf = CufDb.start(SCHEMA, new String[] { "hbm/DocumentViewsTable.hbm.xml" }, Comment.class,
				com.talrarex.database.files.FileVersions.class);
		java.util.Properties shark = com.talrarex.database.TestSchema.sharkProperties(SCHEMA);
		// The documents-test package defines the "docs" package and "docs_process" process that
		// the documents test creates directly.
		shark.setProperty("PackagesToLoad", "classpath:xpdl/documents-test.xpdl");
		shark.setProperty("DEFAULT_ADMINISTRATOR_USERNAME", "\"admin\"");
		org.enhydra.shark.Shark.configure(shark);
		// The proxy answers only getFile with id 5, returning an empty WfFile, and null for every
		// other call or id. So 5 is the only document id the servlets find a file for, which is
		// why the documents test expects exactly "5".
		beans = TestBeans.install("dataSource", DataSourceFactory.getDataSource(), "fileService",
				Proxy.newProxyInstance(FileService.class.getClassLoader(), new Class<?>[] { FileService.class },
						(p, m, a) -> m.getName().equals("getFile") && Long.valueOf(5L).equals(a[0]) ? new WfFile() : null));
	}

	@AfterClass
	public static void stop() throws Exception {
		// beans stays null if start failed before install, and the schema is still dropped in that
		// case.
		if (beans != null) {
			beans.close();
		}
		CufDb.stop(SCHEMA, sf);
	}

	/**
	 * Writes the comment row with plain SQL, taking its id from hibernate_sequence, so the test
	 * decides its timestamp.
	 */
	private static void comment(String processId, String activityId, long timestamp) throws Exception {
		try (Connection c = DataSourceFactory.getDataSource().getConnection(); PreparedStatement ps = c.prepareStatement(
				"insert into pm_activitycomments (id, processid, activityid, userid, comment, timestamp) values (nextval('hibernate_sequence'), ?, ?, 'tester', 'ok', ?)")) {
			ps.setString(1, processId);
			ps.setString(2, activityId);
			ps.setLong(3, timestamp);
			ps.executeUpdate();
		}
	}

	@Test
	public void checkChangesInCommentsTellsWhetherTheTaskWasCommentedSinceItWasActivated() throws Exception {
		String[] ids = CufDb.startSample(null);
		// param1 carries the process id and param the activity id. No comment exists yet, so the
		// answer holds FALSE.
		String before = CufStoredSettingsServletsDBTest.call(new CheckChangesInComments(), null, "param1", ids[0], "param", ids[1], "dest", "changed");
		assertTrue(before, before.contains("FALSE"));
		// The timestamp is one minute ahead, so it lies after the activation of the task started a
		// moment earlier, whatever the clock's resolution.
		comment(ids[0], ids[1], System.currentTimeMillis() + 60000);
		String after = CufStoredSettingsServletsDBTest.call(new CheckChangesInComments(), null, "param1", ids[0], "param", ids[1], "dest", "changed");
		// Checking that FALSE is absent rules out an answer that holds both words.
		assertTrue(after, after.contains("TRUE") && !after.contains("FALSE"));
	}

	@Test
	public void documentsAttachedToProcessAreTheFilesOfItsDocIdsThatExist() throws Exception {
		// The process is created by hand because it must come from the "docs" package rather than
		// from startSample's sample process.
		org.enhydra.shark.api.SharkTransaction t = org.enhydra.shark.Shark.getInstance().createTransaction();
		String[] ids;
		try {
			org.enhydra.shark.api.client.wfservice.SharkConnection c = org.enhydra.shark.Shark.getInstance().getSharkConnection();
			c.connect(t, "tester", "", "PlusWorkflow", null);
			org.enhydra.shark.api.client.wfmodel.WfProcess p = c.createProcess(t, "docs", "docs_process");
			p.start(t);
			// The commit comes before the keys are read, so the started process and its open
			// activity are stored. The first open activity becomes ids[1].
			t.commit();
			ids = new String[] { p.key(), p.get_activities_in_state("open").get_next_n_sequence(0)[0].key() };
		} finally {
			// The engine transaction is released even when connecting or starting fails.
			t.release();
		}
		JSONObject answer = new JSONObject(CufStoredSettingsServletsDBTest.call(new GetDocumentsAttachedToProcess(), null,
				"sProcessId", ids[0], "sActivityId", ids[1]));
		assertTrue(answer.toString(), answer.getBoolean("success"));
		// Of the process's document ids, only those getFile resolves are listed; with the proxy
		// that leaves 5.
		assertEquals("5", answer.getString("message"));
	}

	@Test
	public void verifyDocumentViewKeepsTheNewestFilesUpToTheViewsAmount() throws Exception {
		com.talrarex.database.documentViews.DocumentViewsTable view = new com.talrarex.database.documentViews.DocumentViewsTable("Skany", "", "sample_process", "review",
				"olka", null, true, 2, null);
		// The view is committed in a session of its own before the servlet runs, so the servlet's
		// reads see it.
		org.hibernate.Session s = sf.openSession();
		s.beginTransaction();
		s.save(view);
		s.getTransaction().commit();
		s.close();
		String[] ids = CufDb.startSample(null);
		// Old ids 1,2 and new id 3 make three files. Keeping the newest two leaves 2 and 3: 3 is
		// added and 1 is removed, as asserted below.
		JSONObject answer = new JSONObject(CufStoredSettingsServletsDBTest.call(new VerifyDocumentView(), null, "userId", "olka",
				"processId", ids[0], "activityId", ids[1], "oldDocIds", "1,2", "newDocIds", "3"));
		assertTrue(answer.toString(), answer.getBoolean("success"));
		assertEquals("3", answer.getString("addFiles"));
		assertEquals("1", answer.getString("removeFiles"));
	}

	@Test
	public void saveProcessVariablesStoresTheListedValuesOfTheProcessAsTheAdministrator() throws Exception {
		String[] ids = CufDb.startSample(null);
		// The second argument runs the call as user olka. The list holds a variable the process
		// has and one it lacks, and the unknown name must not make the answer fail.
		String answer = CufStoredSettingsServletsDBTest.call(new SaveProcessVariables(), "olka", "processId", ids[0], "activityId", ids[1],
				"list", "[{\"VarName\":\"comment\",\"VarValue\":\"Do poprawy\"},{\"VarName\":\"unknown\",\"VarValue\":\"x\"}]");
		assertTrue(answer, answer.contains("ok"));
		// The stored value is read back through the engine's admin interface, in a fresh
		// transaction that is released afterwards.
		org.enhydra.shark.api.SharkTransaction t = org.enhydra.shark.Shark.getInstance().createTransaction();
		try {
			assertEquals("Do poprawy", org.enhydra.shark.Shark.getInstance().getAdminInterface().getExecutionAdministration()
					.getProcess(t, ids[0]).process_context(t).get("comment"));
		} finally {
			t.release();
		}
	}
}
