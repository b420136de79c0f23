/*
 * Runs CheckInFileAction against a schema that ProgramDb starts with the index-table mapping and a
 * DocumentDataServiceImpl bean. Raw JDBC then adds one text index for class 7 and that class's
 * index table holding two documents. The test posts a document id, class id, process id and
 * forward, then checks the forward the action chose and the values it copied into the form.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.TestSchema;
import com.talrarex.struts.form.CheckInFileForm;
import com.talrarex.util.ProgramDb;
import com.valdador.pwfl.archive.internal.DocumentDataServiceImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Checking in a new version of an archive document (CheckInFile.do): the form is filled with the document's current file. */
public class CheckInFileActionDBTest {

	/**
	 * The same name goes to ProgramDb.start and to TestSchema.url, so the JDBC rows below land in
	 * the schema the action reads.
	 */
	private static final String SCHEMA = "check_in_file_test";
	private static ProgramDb db;

	@BeforeClass
	public static void start() throws Exception {
		db = ProgramDb.start(SCHEMA, new Class<?>[0], new String[] { "hbm/IndexTable.hbm.xml" }, new String[0],
				"documentDataService", new DocumentDataServiceImpl());
		try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
				Statement s = c.createStatement()) {
			// the index table of document class 7, as the archive makes it for a class with one text index
			s.execute("insert into pm_docclass_indexes (docclassid, name, description, type, orderid) values (7, 'number', '', 'string', 1)");
			s.execute("create table pm_idx0007 (id bigserial primary key, fileid bigint, expiretion_date timestamp, expired integer, idx0001 varchar(255))");
			// The test asks for document 32, so the file id it expects, 502, can only come from
			// this second row; reading the first row would give 501.
			s.execute("insert into pm_idx0007 (id, fileid, expired, idx0001) values (31, 501, 0, 'FV/1/2026'), (32, 502, 0, 'FV/2/2026')");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		// db stays null if start failed, and calling close on it would then throw on top of that
		// failure.
		if (db != null) {
			db.close();
		}
	}

	@Test
	public void theFormTakesTheDocumentsCurrentFileAndWhereToReturn() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("anna");
		request.setParameter("documentId", "32");
		request.setParameter("classId", "7");
		request.setParameter("processId", "proc_1");
		request.setParameter("forward", "showActivity");
		CheckInFileForm form = new CheckInFileForm();
		assertEquals("checkInFile", new CheckInFileAction()
				.execute(ProgramDb.mapping("checkInFile", "welcome"), form, request, new MockHttpServletResponse()).getName());
		assertEquals(Long.valueOf(502), form.getFileId());
		assertEquals(Long.valueOf(32), form.getDocumentId());
		// The class id comes back as the string "7", while the file and document ids are Long
		// values.
		assertEquals("7", form.getDocclassId());
		assertEquals("showActivity", form.getForward());
	}
}
