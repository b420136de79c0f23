/*
 * Checks Authorization.hasRightsToReadFile against a schema seeded by hand: one user with the read
 * right of document class 7, two files of that class of which the class's index table references
 * only file 501, and process 90 linked to file 500. The schema is built once before the test and
 * closed and dropped after it, and the single test asserts each allowed and refused pairing of
 * user, file and process key.
 */
package com.talrarex.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.TestSchema;
import com.talrarex.util.ProgramDb;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.util.ShaKey;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Who may read a file (the rule ShowFileServlet rests on): a reader of its document class, for the document's
 * newest file; anyone with the access key of a process the file is attached to.
 */
public class FileReadRightsDBTest {

	private static final String SCHEMA = "test_file_rights";
	/**
	 * The same instance is installed as the "shaKey" bean, so the keys the test builds come from
	 * the object the program is given.
	 */
	private static final ShaKey KEYS = new ShaKey();
	private static ProgramDb db;

	@BeforeClass
	public static void start() throws Exception {
		db = ProgramDb.start(SCHEMA, new Class<?>[0], new String[0],
				new String[] { "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql" },
				"shaKey", KEYS, "documentProtectionService", ProgramDb.idle(DocumentProtectionService.class));
		TestSchema.bindPool(SCHEMA);
		try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
				Statement s = c.createStatement()) {
			// The group flag is false, so the resource is a single user name, not a group.
			s.execute("insert into pm_rights (is_resource_a_group, right_level, resource_id, right_type)"
					+ " values (false, 'system.archive.docclasses.7.read', 'anna', 0)");
			s.execute("create table pm_files (id bigint primary key, docclassid bigint)");
			s.execute("insert into pm_files (id, docclassid) values (500, 7), (501, 7)");
			s.execute("create table pm_idx0007 (id bigint primary key, fileid bigint)");
			// Only 501 is referenced, which makes it the class's newest file and leaves 500 as an
			// older version.
			s.execute("insert into pm_idx0007 (id, fileid) values (1, 501)");
			// The key of this process is later derived from the id string, not from the oid.
			s.execute("insert into processes (oid, id) values (90, '90_invoice')");
			s.execute("create table pm_activity_document (process bigint, fileid bigint)");
			// Only file 500 is linked to process 90, so that process's key must not open 501.
			s.execute("insert into pm_activity_document (process, fileid) values (90, 500)");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	@Test
	public void aClassReaderReadsTheNewestFileAndAProcessKeyOpensTheFilesOfItsProcess() {
		assertTrue(Authorization.hasRightsToReadFile("anna", 501L, null));
		assertFalse("an older version is not the document's", Authorization.hasRightsToReadFile("anna", 500L, null));
		assertFalse(Authorization.hasRightsToReadFile("jan", 501L, null));
		assertTrue(Authorization.hasRightsToReadFile("jan", 500L, KEYS.get("90_invoice")));
		// A key built from a process id that is not in the processes table.
		assertFalse(Authorization.hasRightsToReadFile("jan", 500L, KEYS.get("91_other")));
		assertFalse("the key opens only the files of its process", Authorization.hasRightsToReadFile("jan", 501L, KEYS.get("90_invoice")));
	}
}
