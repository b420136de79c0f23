/*
 * Tests what a holder of a document class's read right may open, against a schema from ProgramDb
 * with the index mapping and the rights scripts. start writes the tables and rows by hand over
 * JDBC: a class 7, indexes of class 7 and of another class, anna's read right on class 7 and a
 * file 501 of class 7. The open helper runs the search-form action for class 7 as a given user;
 * the second test runs the document information action with a Base64 file id.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.IndexTable;
import com.talrarex.database.TestSchema;
import com.talrarex.util.ProgramDb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * What a reader of a document class may open: its search form (ShowIndexesForArchiveSearch.do) with its indexes, and a
 * file's information (ShowDocumentInformation.do), both refused without the class's read right.
 */
public class ArchiveReaderActionsDBTest {

	private static final String SCHEMA = "archive_search_indexes_test";
	private static ProgramDb db;

	@BeforeClass
	public static void start() throws Exception {
		// No annotated entities, only the IndexTable mapping; the other tables come from the SQL
		// scripts or from the statements below.
		db = ProgramDb.start(SCHEMA, new Class<?>[0], new String[] { "hbm/IndexTable.hbm.xml" },
				new String[] { "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql" });
		try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
				Statement s = c.createStatement()) {
			s.execute("create table pm_docclasses (id bigint primary key, name varchar(255), description varchar(255), directoryid bigint,"
					+ " index_path varchar(255), expiration_type varchar(255), expiration varchar(255), indexing boolean, encoding boolean,"
					+ " compressing boolean, cipher_algorithm varchar(255), key_length bigint)");
			s.execute("insert into pm_docclasses (id, name, description, indexing, encoding, compressing) values (7, 'Invoices', '', false, false, false)");
			// Class 7's indexes are stored out of order (Number 2, Date 1), and the index of class
			// 8 must not appear in class 7's list.
			s.execute("insert into pm_docclass_indexes (docclassid, name, description, type, orderid) values (7, 'Number', '', 'string', 2),"
					+ " (7, 'Date', '', 'date', 1), (8, 'Other', '', 'string', 1)");
			// anna's only right is read on class 7; jan has none.
			s.execute("insert into pm_rights (is_resource_a_group, right_level, resource_id, right_type)"
					+ " values (false, 'system.archive.docclasses.7.read', 'anna', 0)");
			// Links file 501 to class 7, so the action can find the class to check from the file.
			s.execute("create table pm_files (id bigint primary key, docclassid bigint)");
			s.execute("insert into pm_files (id, docclassid) values (501, 7)");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Always asks for class 7, with forwards for the form, an error and the welcome page.
	 */
	private static String open(MockHttpServletRequest request) throws Exception {
		request.setParameter("docclassId", "7");
		return new ShowIndexesForArchiveSearchAction().execute(ProgramDb.mapping("showIndeciesForDocClass", "showErrorMessage", "welcome"),
				null, request, new MockHttpServletResponse()).getName();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aReaderGetsTheClassesIndexesInTheirOrderAndOthersAreRefused() throws Exception {
		MockHttpServletRequest reader = ProgramDb.request("anna");
		assertEquals("showIndeciesForDocClass", open(reader));
		assertEquals("Invoices", reader.getAttribute("archiveName"));
		List<IndexTable> indexes = (List<IndexTable>) reader.getAttribute("alIndecies");
		assertEquals(2, indexes.size());
		// The indexes come back sorted by orderid: Date (1) before Number (2).
		assertEquals("Date", indexes.get(0).getIndexName());
		assertEquals("Number", indexes.get(1).getIndexName());

		MockHttpServletRequest other = ProgramDb.request("jan");
		assertEquals("showErrorMessage", open(other));
		// A refused user gets the error forward and no index list.
		assertEquals(null, other.getAttribute("alIndecies"));
	}

	@Test
	public void theInformationOfAFileIsRefusedWhenItsClassFoundByTheFileMayNotBeRead() throws Exception {
		MockHttpServletRequest other = ProgramDb.request("jan");
		// The file id is sent Base64-encoded, as Tools.encodeStringBase64 produces it.
		other.setParameter("fileId", com.talrarex.util.Tools.encodeStringBase64("501"));
		assertEquals("showMessage", new ShowDocumentInformationAction().execute(
				ProgramDb.mapping("showInformations", "showMessage", "disconnect"), null, other, new MockHttpServletResponse()).getName());
		// The message must be the localized text for the key "Brak_uprawnien", read with the
		// request's own I18N.
		assertEquals(new com.talrarex.i18n.I18N(other).getString("Brak_uprawnien"), other.getAttribute("message"));

		MockHttpServletRequest broken = ProgramDb.request("anna");
		// "x1" decodes to no numeric file id, so anna, who could read class 7, still gets the
		// message forward and no document data.
		broken.setParameter("fileId", com.talrarex.util.Tools.encodeStringBase64("x1"));
		assertEquals("showMessage", new ShowDocumentInformationAction().execute(
				ProgramDb.mapping("showInformations", "showMessage", "disconnect"), null, broken, new MockHttpServletResponse()).getName());
		assertEquals(null, broken.getAttribute("documentData"));
	}
}
