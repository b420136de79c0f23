/*
 * Creates two index tables by plain JDBC, pm_idx_invoice with one row and pm_idx_empty with none,
 * and sends an XPDL package declaring processes invoice and empty to a controller given only the
 * session factory. Worked example of the expected answer: amount is STRING against a bigint column
 * and total is FLOAT against bigint, so both are listed; note, paid and newone are not; and
 * empty's amount, though STRING against bigint, is left out because its table has no rows.
 */
package com.valdador.pwfl.web.controller.xpdl;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.talrarex.util.ProgramDb;
import com.valdador.pwfl.database.DataSourceFactory;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * GET xpdlInfo/databaseChanges/xpdl: the variables of a package whose type no longer fits the column
 * of their process's index table, for the tables that hold data.
 */
public class PackageInfoControllerDBTest {

	private static ProgramDb db;

	/**
	 * Both processes declare amount as STRING, so only whether their tables hold rows separates
	 * the two cases.
	 */
	private static final String XPDL = "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"package_info\" Name=\"package_info\">"
			+ "<PackageHeader><XPDLVersion>1.0</XPDLVersion><Vendor>t</Vendor><Created>2026-12-14</Created></PackageHeader>"
			+ "<WorkflowProcesses>"
			+ "<WorkflowProcess Id=\"invoice\" Name=\"Invoice\"><ProcessHeader/><DataFields>"
			+ field("amount", "STRING") + field("note", "STRING") + field("total", "FLOAT") + field("paid", "DATETIME")
			+ field("newone", "INTEGER")
			+ "</DataFields></WorkflowProcess>"
			+ "<WorkflowProcess Id=\"empty\" Name=\"Empty\"><ProcessHeader/><DataFields>" + field("amount", "STRING")
			+ "</DataFields></WorkflowProcess>"
			+ "</WorkflowProcesses></Package>";

	/**
	 * One non-array DataField of the given basic type.
	 */
	private static String field(String id, String type) {
		return "<DataField Id=\"" + id + "\" IsArray=\"FALSE\"><DataType><BasicType Type=\"" + type + "\"/></DataType></DataField>";
	}

	@BeforeClass
	public static void start() throws Exception {
		// Starts the schema with no entities or scripts; the tables come from the statements
		// below.
		db = ProgramDb.start("test_xpdl", new Class<?>[0], new String[0], new String[0]);
		try (Connection c = DataSourceFactory.getDataSource().getConnection(); Statement s = c.createStatement()) {
			// Column types set against the package: amount and total are bigint, note and paid are
			// varchar, and newone has no column.
			s.execute("create table pm_idx_invoice (processid varchar(64), amount bigint, note varchar(20), total bigint, paid varchar(30))");
			s.execute("insert into pm_idx_invoice values ('p1', 10, 'x', 3, '2026-12-14')");
			s.execute("create table pm_idx_empty (processid varchar(64), amount bigint)");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	@Test
	public void onlyVariablesWhoseTypeNoLongerFitsAFilledTableAreListed() throws Exception {
		PackageInfoController controller = new PackageInfoController();
		ReflectionTestUtils.setField(controller, "sessionFactory", db.sessionFactory);
		MockMvc mvc = MockMvcBuilders.standaloneSetup(controller).build();
		// The whole package travels as the xpdl request parameter.
		String body = mvc.perform(get("/xpdlInfo/databaseChanges/xpdl").param("xpdl", XPDL).accept(MediaType.APPLICATION_JSON)).andReturn().getResponse()
				.getContentAsString();
		// Compared as an exact string, so the order of the entries and of their two fields is part
		// of what is asserted.
		assertEquals("[{\"processDefId\":\"invoice\",\"variableId\":\"amount\"},"
				+ "{\"processDefId\":\"invoice\",\"variableId\":\"total\"}]", body);
	}
}
