/*
 * Creates a schema from the virtual-tables SQL script, binds it as a data source and initialises
 * Hibernate for PostgreSQL. It then inserts one table, "currencies", with a String, a Boolean and
 * a Date column. One test calls getValuesJavaScript, which writes the grid's column model and
 * store as JavaScript, and checks it again for an unknown table. The other posts JSON records to
 * exportValues and reads the returned workbook back with jxl. Both tests only read the rows
 * inserted once before the class.
 */
package com.talrarex.servlet.virtualtables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The virtual tables' grid script (columns and store of a table) and the export of the grid's rows to a workbook. */
public class VirtualTableServletsDBTest {

	private static final String SCHEMA = "test_vt_servlets";

	@BeforeClass
	public static void setUp() throws Exception {
		// Schema and data source come first, then Hibernate, then the rows through plain JDBC.
		TestSchema.create(SCHEMA, "src/main/resources/sql/50-virtualtables.sql");
		TestSchema.bindDataSource(SCHEMA);
		HibernateUtil.init(null, null, DatabaseVendor.PostgreSQL, null);
		try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
				Statement s = c.createStatement()) {
			// The table's display name, Waluty, is what the export later uses for the file and
			// sheet name.
			s.execute("insert into vt_tables (id, name, row_count) values ('currencies', 'Waluty', 1)");
			// position 0 to 2 fixes the column order in the script and the workbook: code, active,
			// since.
			s.execute("insert into vt_columns (table_id, id, name, type, position) values ('currencies', 'code', 'Kod', 'String', 0), "
					+ "('currencies', 'active', 'Aktywna', 'Boolean', 1), ('currencies', 'since', 'Od', 'Date', 2)");
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		TestSchema.drop(SCHEMA);
	}

	@Test
	public void theGridScriptHasACheckColumnForEachBooleanColumnAndTheTablesFields() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("tableId", "currencies");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new getValuesJavaScript().doGet(request, response);
		String js = response.getContentAsString();
		// Only the Boolean column, active, gets a check column, named after its id and pushed to
		// the grid's plugins.
		assertTrue(js, js.contains("var checkcolumn_active =new Ext.grid.CheckColumn({"));
		assertTrue(js, js.contains("plugins.push(checkcolumn_active);"));
		// Store fields use the column id with a lower-case type; column headers use the column
		// name with the id as dataIndex.
		assertTrue(js, js.contains("{name : \"code\", type : 'string'}"));
		assertTrue(js, js.contains("{header : \"Kod\", dataIndex : \"code\""));
		request.setParameter("tableId", "unknown");
		MockHttpServletResponse none = new MockHttpServletResponse();
		new getValuesJavaScript().doGet(request, none);
		// For an unknown table only two fallback functions are written, returning the empty model
		// and store. Carriage returns are stripped so the comparison does not depend on the line
		// separator.
		assertEquals("function getValuesColumnModel(){return emptyColumnModel;}\nfunction getValuesDataStore(){return emptyDataStore;}\n\n",
				none.getContentAsString().replace("\r", ""));
	}

	@Test
	public void theExportIsAWorkbookNamedAfterTheTableWithAColumnAndARowPerRecord() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("tableId", "currencies");
		// The second record's date is the string "null", not a JSON null.
		request.setParameter("exportData", "{\"records\":[{\"code\":\"EUR\",\"active\":true,\"since\":\"2026-01-01\"},"
				+ "{\"code\":\"USD\",\"active\":false,\"since\":\"null\"}]}");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new exportValues().doPost(request, response);
		assertEquals("attachment; filename=\"Waluty.xls\"", response.getHeader("Content-Disposition"));
		Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheet(0);
		assertEquals("Waluty", sheet.getName());
		// Three rows: one header row and one row per record.
		assertEquals(3, sheet.getRows());
		// The header row holds column ids such as code, not their names.
		assertEquals("code", sheet.getCell(0, 0).getContents());
		assertEquals("true", sheet.getCell(1, 1).getContents());
		assertEquals("USD", sheet.getCell(0, 2).getContents());
		// The string "null" exports as an empty cell.
		assertEquals("", sheet.getCell(2, 2).getContents());

		// A record without the active and since keys still gets a row; the missing values come out
		// as empty cells.
		request.setParameter("exportData", "{\"records\":[{\"code\":\"PLN\"}]}");
		response = new MockHttpServletResponse();
		new exportValues().doPost(request, response);
		sheet = Workbook.getWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheet(0);
		assertEquals("PLN", sheet.getCell(0, 1).getContents());
		assertEquals("", sheet.getCell(1, 1).getContents());
	}
}
