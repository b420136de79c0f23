/*
 * Builds a two-document Lucene index on disk for class 7, starts a test database, and adds
 * hand-made tables whose class row points at that index. It then runs FullTextSearchResultAction
 * for one word. The setup order matters. The index folder must exist before the class row is
 * inserted, because its path is written into that row. The pm_files and pm_idx0007 rows tie both
 * indexed entries, files 501 and 502, to class 7. The single test checks that only the document
 * holding the word comes back, linked through its encoded file id.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.TestSchema;
import com.talrarex.struts.form.FullTextSearchForm;
import com.talrarex.util.FullTextSearch.Results;
import com.talrarex.util.ProgramDb;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.archive.internal.DocumentDataServiceImpl;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The full-text search (FullTextSearchResult.do): the documents of the chosen classes whose indexed content holds the phrase. */
public class FullTextSearchResultActionDBTest {

	/**
	 * Used both for ProgramDb.start and for the raw JDBC URL in start, so the hand-made tables are
	 * created in the schema named here.
	 */
	private static final String SCHEMA = "test_fulltext";

	/**
	 * As a JUnit class rule the folder exists before start runs and is deleted after the class, so
	 * the index lives only for this test class.
	 */
	@ClassRule
	public static TemporaryFolder disk = new TemporaryFolder();

	private static ProgramDb db;

	/**
	 * Ids are stored untokenized so they stay exact strings, while the content is analyzed so a
	 * single word of it can match; every entry gets type_id 7, the class id inserted into
	 * pm_docclasses below.
	 */
	private static void index(IndexWriter writer, long fileId, long documentId, String content) throws Exception {
		Document doc = new Document();
		doc.add(new Field("physical_id", String.valueOf(fileId), Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("document_id", String.valueOf(documentId), Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("type_id", "7", Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("content", content, Field.Store.YES, Field.Index.ANALYZED));
		writer.addDocument(doc);
	}

	@BeforeClass
	public static void start() throws Exception {
		File indexDir = disk.newFolder("idx7");
		// The true argument creates a fresh index in the folder, and the StandardAnalyzer splits
		// and lowercases the content, so the word delivery is a separate term of the first text.
		IndexWriter writer = new IndexWriter(FSDirectory.open(indexDir), new StandardAnalyzer(), true, IndexWriter.MaxFieldLength.UNLIMITED);
		index(writer, 501, 1, "Invoice for the delivery of paper");
		index(writer, 502, 2, "Contract of employment");
		// Closing the writer commits the two documents, so a search opened later sees both.
		writer.close();
		// The name and bean pairs after the two resource arrays are registered with the program;
		// documentDataService is a real implementation, and the other three come from
		// ProgramDb.idle.
		db = ProgramDb.start(SCHEMA, new Class<?>[0], new String[] { "hbm/IndexTable.hbm.xml" },
				new String[] { "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql" },
				"documentDataService", new DocumentDataServiceImpl(),
				"documentProtectionService", ProgramDb.idle(DocumentProtectionService.class),
				"userSettingsService", ProgramDb.idle(UserSettingsService.class),
				"documentClassService", ProgramDb.idle(com.valdador.pwfl.archive.DocumentClassService.class));
		try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
				Statement s = c.createStatement()) {
			s.execute("create table pm_docclasses (id bigint primary key, name varchar(255), description varchar(255), directoryid bigint,"
					+ " index_path varchar(255), expiration_type varchar(255), expiration varchar(255), indexing boolean, encoding boolean,"
					+ " compressing boolean, cipher_algorithm varchar(255), key_length bigint)");
			// Any single quote in the folder path is doubled so the path stays one valid SQL
			// literal; the class is inserted with indexing true.
			s.execute("insert into pm_docclasses (id, name, description, index_path, indexing, encoding, compressing) values (7, 'Invoices', '', '"
					+ indexDir.getPath().replace("'", "''") + "', true, false, false)");
			s.execute("create table pm_files (id bigint primary key, docclassid bigint)");
			s.execute("insert into pm_files (id, docclassid) values (501, 7), (502, 7)");
			// The rows link document ids 1 and 2 to files 501 and 502, the same pairs written as
			// document_id and physical_id into the index; expired is 0 for both.
			s.execute("create table pm_idx0007 (id bigint primary key, fileid bigint, expiretion_date timestamp, expired integer)");
			s.execute("insert into pm_idx0007 (id, fileid, expired) values (1, 501, 0), (2, 502, 0)");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		// db stays null if start failed before ProgramDb.start returned, for example while writing
		// the index, and the check keeps stop from adding a NullPointerException to that failure.
		if (db != null) {
			db.close();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void thePhraseFindsTheDocumentWhoseContentHoldsIt() throws Exception {
		FullTextSearchForm form = new FullTextSearchForm();
		form.setFraza("delivery");
		form.setDokladnie("true");
		// The chosen classes hold 7 and the value on; the single expected hit shows that class 7
		// is still searched.
		form.setWybrane_klasy(new String[] { "7", "on" });
		MockHttpServletRequest request = ProgramDb.request("anna");
		assertEquals("showSearchResult", new FullTextSearchResultAction()
				.execute(ProgramDb.mapping("showSearchResult", "showSearchResultBody", "disconnect"), form, request, new MockHttpServletResponse()).getName());
		// One hit, because only file 501's text holds delivery; 502's text is Contract of
		// employment.
		assertEquals(1, request.getAttribute("trafienia"));
		List<Results> results = (List<Results>) request.getAttribute("wyniki_szukania");
		assertEquals(1, results.size());
		assertEquals("Invoices", results.get(0).getClass_name());
		// The link carries the physical id 501, not the document id 1, encoded by
		// Tools.encodeStringBase64.
		assertEquals("fileName=" + com.talrarex.util.Tools.encodeStringBase64("501"), results.get(0).getHidden_document_link());
	}
}
