/*
 * Searches the archive of document class 7 through SearchDocClassesAction. The "Number" index and
 * an attach action are saved through Hibernate, and the class, file, version and per-class index
 * tables are created with plain SQL. The index table's column name is built from the saved index's
 * generated id. Each search form carries a line selecting the class and a line with an index
 * pattern. The second test also requests an Excel export and reads the workbook from the response.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.ActionTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.TestSchema;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.ProgramDb;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.archive.DocumentProtectionService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.apache.struts.action.DynaActionForm;
import org.apache.struts.config.FormBeanConfig;
import org.apache.struts.config.FormPropertyConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The archive search of a document class (SearchDocClasses.do): the newest versions whose indexes match, and the class's attach actions. */
public class SearchDocClassesActionDBTest {

	private static final String SCHEMA = "test_searchdocclasses";
	/**
	 * The form's plain string properties, all set to "" so that none of them narrows the search.
	 */
	private static final String[] FIELDS = { "dateStart", "dateFinish", "showDate", "author", "showAuthor", "versionFrom", "versionTo",
			"showVersion", "documentState", "showDocumentState", "checkoutDateFrom", "checkoutDateTo", "showCheckoutDate", "checkOutUser",
			"showCheckOutUser", "comment", "showComment", "orgFileName", "showOrgFileName", "showAllVersions" };

	private static ProgramDb db;
	/**
	 * Generated id of the "Number" index, used both in the index column's name and as the search
	 * line's id.
	 */
	private static long numberIndex;

	/**
	 * Plain JDBC on the test schema, each statement executed in the given order, with connection
	 * and statement closed by try-with-resources.
	 */
	private static void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
				Statement s = c.createStatement()) {
			for (String statement : statements) {
				s.execute(statement);
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		db = ProgramDb.start(SCHEMA, new Class<?>[0], new String[] { "hbm/IndexTable.hbm.xml", "hbm/ActionTable.hbm.xml" },
				new String[] { "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql" },
				"documentProtectionService", ProgramDb.idle(DocumentProtectionService.class),
				"userSettingsService", ProgramDb.idle(UserSettingsService.class));
		IndexTable index = new IndexTable();
		index.setDocclassId(7L);
		index.setIndexName("Number");
		index.setIndexDescription("");
		index.setIndexType("string");
		// The saved key is a Long, and it is unboxed to name the column below.
		numberIndex = (Long) db.save(index);
		// Attach action on class 7 with "rewriteIdxFromDocToProcess", which the first test sees as
		// bRewriteIdxFromDocToProcess = true.
		db.save(new ActionTable(7L, "rewrite", "attachDocument", "rewriteIdxFromDocToProcess", "Invoice", ""));
		// Table names follow the class id: class 7 → pm_idx0007. The column is "idx000" plus the
		// index id, for example id 12 → "idx00012".
		sql("create table pm_docclasses (id bigint primary key, name varchar(255), description varchar(255), directoryid bigint,"
				+ " index_path varchar(255), expiration_type varchar(255), expiration varchar(255), indexing boolean, encoding boolean,"
				+ " compressing boolean, cipher_algorithm varchar(255), key_length bigint)",
				"insert into pm_docclasses (id, name, description) values (7, 'Invoices', '')",
				"create table pm_files (id bigint primary key, docclassid bigint, file_date timestamp, uploader varchar(255),"
						+ " description varchar(255), file_size bigint, org_name varchar(255))",
				"insert into pm_files values (501, 7, now(), 'anna', 'first', 10, 'fv1.pdf'), (502, 7, now(), 'anna', 'second', 20, 'zam2.pdf')",
				"create table pm_file_versions (id bigint primary key, fileid bigint, newest_fileid bigint, parent_fileid bigint, version bigint,"
						+ " checkout_date timestamp, checkin_date timestamp, checkout_user varchar(255), state varchar(255), replace_date timestamp,"
						+ " file_comment varchar(4000))",
				"insert into pm_file_versions (id, fileid, newest_fileid, version) values (1, 501, 501, 1), (2, 502, 502, 1)",
				"create table pm_idx0007 (id bigint primary key, fileid bigint, expiretion_date timestamp, expired integer, idx000"
						+ numberIndex + " varchar(255))",
				"insert into pm_idx0007 values (1, 501, null, 0, 'FV/1'), (2, 502, null, 0, 'ZAM/2')");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	/** The form as struts-config-007.xml declares searchDocClassForm (its text fields start empty). */
	private static DynaActionForm form(VariableListForm... lines) throws Exception {
		FormBeanConfig config = new FormBeanConfig();
		config.setName("searchDocClassForm");
		config.setType(DynaActionForm.class.getName());
		// An array property with initial size 0, then replaced by the lines given.
		config.addFormPropertyConfig(new FormPropertyConfig("lines", VariableListForm.class.getName() + "[]", null, 0));
		for (String field : FIELDS) {
			config.addFormPropertyConfig(new FormPropertyConfig(field, "java.lang.String", ""));
		}
		DynaActionForm form = (DynaActionForm) config.getDynaActionFormClass().newInstance();
		form.set("lines", lines);
		for (String field : FIELDS) {
			// Set explicitly as well, so every text field holds "" rather than null when the
			// action reads it.
			form.set(field, "");
		}
		return form;
	}

	private static VariableListForm line(String id, String name, String type, String value, String show) {
		VariableListForm line = new VariableListForm();
		line.setVarID(id);
		line.setVarName(name);
		line.setVarType(type);
		line.setVarValue(value);
		line.setVarShow(show);
		return line;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theIndexPatternFindsTheMatchingDocumentAndTheAttachActionRewritesIndexes() throws Exception {
		String id = String.valueOf(numberIndex);
		MockHttpServletRequest request = ProgramDb.request("anna");
		assertEquals("showSearchDocClassesResult", new SearchDocClassesAction().execute(
				ProgramDb.mapping("showSearchDocClassesResult", "showSearchDocClassesResultBody", "showSearchDocClassesResultForTask"),
				form(line(null, "DocClassId", null, "7", null), line(id, id, "string", "FV*", "on")), request,
				new MockHttpServletResponse()).getName());
		List<ExtendedDocumentData> documents = (List<ExtendedDocumentData>) request.getAttribute("alDocuments");
		assertEquals(1, documents.size());
		assertEquals(501L, documents.get(0).getLFileId());
		assertEquals("FV/1", documents.get(0).getIndexValue(numberIndex));
		// The page size comes back as the text "1".
		assertEquals("1", request.getAttribute("iMaxPageSize"));
		assertEquals("Invoices", request.getAttribute("archiveName"));
		assertEquals(true, request.getAttribute("bRewriteIdxFromDocToProcess"));
	}

	@Test
	public void theExcelExportKeepsABackslashBeforeTheLetterT() throws Exception {
		String id = String.valueOf(numberIndex);
		// The Java literal "C:\\temp" stores a single backslash before t in the index value.
		sql("update pm_idx0007 set idx000" + id + " = 'C:\\temp' where id = 1");
		java.util.Properties engine = new java.util.Properties();
		engine.setProperty("UseSystemArchiveExcelExport", "true");
		// The engine is reconfigured to export through the system's own Excel export, and finally
		// restores empty properties and the "FV/1" value, so the other test is unaffected whatever
		// order JUnit runs them in.
		org.enhydra.shark.Shark.configure(engine);
		try {
			MockHttpServletRequest request = ProgramDb.request("anna");
			// The displaytag export parameter is encoded for table id "task" and carries the EXCEL
			// media code.
			request.setParameter(new org.displaytag.util.ParamEncoder("task").encodeParameterName("e"),
					String.valueOf(org.displaytag.properties.MediaTypeEnum.EXCEL.getCode()));
			MockHttpServletResponse response = new MockHttpServletResponse();
			new SearchDocClassesAction().execute(ProgramDb.mapping("showSearchDocClassesResult", "showSearchDocClassesResultBody"),
					form(line(null, "DocClassId", null, "7", null), line(id, id, "string", "C*", "on")), request, response);
			org.apache.poi.ss.usermodel.Sheet sheet = org.apache.poi.ss.usermodel.WorkbookFactory
					.create(new java.io.ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0);
			// Row 1 is the first row after the header, and the cell must still read C:\temp, not a
			// tab.
			assertEquals("C:\\temp", sheet.getRow(1).getCell(1).getStringCellValue());
		} finally {
			org.enhydra.shark.Shark.configure(new java.util.Properties());
			sql("update pm_idx0007 set idx000" + id + " = 'FV/1' where id = 1");
		}
	}
}
